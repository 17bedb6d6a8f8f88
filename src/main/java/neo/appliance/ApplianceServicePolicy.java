/*
 * Immutable policy of enabled optional services, an MCP gateway flag, an optional model request
 * and a manual model selection flag. The compact constructor copies the service set, treating null
 * as empty, and requires a revision once any service is enabled or the gateway is true. HEALTH is
 * reported enabled regardless of the set.
 */
package neo.appliance;

import java.net.URI;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/// Optional user services, MCP gateway and model request policy for the Appliance.
record ApplianceServicePolicy(
    UUID revision,
    Set<ApplianceServicePolicy.Service> enabled,
    Boolean mcpGateway,
    ApplianceServicePolicy.ModelCommand model,
    Boolean manualModelSelection) {
  /**
   * Valid without a revision because nothing is enabled and the gateway flag is null.
   */
  static final ApplianceServicePolicy DEFAULT = new ApplianceServicePolicy(null, Set.of());

  enum Service {
    CLIENT,
    WEBSITE,
    DOWNLOADS,
    EMAIL,
    MAIL,
    HEALTH,
    CLAUDE_EXTENSION
  }

  ApplianceServicePolicy(UUID revision, Set<Service> enabled) {
    this(revision, enabled, null);
  }

  ApplianceServicePolicy(UUID revision, Set<Service> enabled, Boolean mcpGateway) {
    this(revision, enabled, mcpGateway, null, null);
  }

  enum Reasoning {
    OFF,
    ON,
    MINIMUM
  }

  /**
   * A model command must carry its own revision.
   */
  record ModelCommand(Model model, UUID revision) {
    ModelCommand {
      if (revision == null) throw new IllegalArgumentException("Missing model request revision");
    }
  }

  record Model(
      String name,
      URI source,
      long bytes,
      String sha256,
      int contextTokens,
      Reasoning reasoning,
      Integer probeTokens) {
    /**
     * MINIMUM passes "none" and a null flag; ON and OFF pass null and true or false. A null
     * reasoning fails here, not at construction.
     */
    ApplianceModelStore.Artifact artifact() {
      var mode = Objects.requireNonNull(reasoning, "Missing reasoning mode");
      return new ApplianceModelStore.Artifact(
          name,
          ApplianceModelStore.RUNTIME_BUILD,
          source,
          bytes,
          sha256,
          contextTokens,
          mode == Reasoning.MINIMUM ? "none" : null,
          probeTokens,
          mode == Reasoning.MINIMUM ? null : mode == Reasoning.ON);
    }
  }

  ApplianceServicePolicy {
    enabled = enabled == null ? Set.of() : Set.copyOf(enabled);
    // A null or false gateway with no services needs no revision.
    if (revision == null && (!enabled.isEmpty() || Boolean.TRUE.equals(mcpGateway))) {
      throw new IllegalArgumentException("Missing service policy revision");
    }
  }

  boolean enabled(Service service) {
    // HEALTH is true even for DEFAULT.
    return service == Service.HEALTH || enabled.contains(service);
  }
}
