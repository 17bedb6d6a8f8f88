/*
 * Starts the appliance as a Spring application without a web server and wires its components as
 * beans. main accepts an optional state-directory pair followed by at most one website-port
 * property. It passes the state directory and log file location in as properties, checks the
 * system clock before the context is refreshed, and then blocks in the daemon until shutdown. The
 * process-event, model and mail beans exist only when their properties are set. Other beans
 * receive them as Optional values or as null.
 */
package neo.appliance;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.core.env.Environment;

@SpringBootConfiguration(proxyBeanMethods = false)
@ComponentScan(basePackageClasses = ApplianceApplication.class, useDefaultFilters = false,
        includeFilters = @ComponentScan.Filter(type = FilterType.ANNOTATION,
                classes = Configuration.class))
public class ApplianceApplication {
    private static final Logger LOG = LoggerFactory.getLogger(ApplianceApplication.class);
    /**
     * This string serves both as the property name and as the only form of command-line argument
     * that is accepted.
     */
    private static final String WEBSITE_PORT = "nilo.appliance.website.port";

    public static void main(String[] args) {
        // The state-directory option is recognized only as the first two arguments. For example,
        // ["--state-directory", "/x", "--nilo.appliance.website.port=8080"] leaves one argument.
        var custom = args.length >= 2 && "--state-directory".equals(args[0]);
        var arguments = Arrays.copyOfRange(args, custom ? 2 : 0, args.length);
        // Any leftover argument other than a single website-port setting prints the usage text and
        // exits with status 1.
        if (arguments.length > 1 || Arrays.stream(arguments).anyMatch(
                argument -> !argument.startsWith("--" + WEBSITE_PORT + '='))) {
            System.err.println("Usage: NiloAppliance [--state-directory PATH] [--" + WEBSITE_PORT + "=PORT]");
            System.exit(1);
        }
        // The state path is made absolute, so a relative path is resolved against the working
        // directory.
        var state = Path.of(custom ? args[1] : "/var/db/nilo-appliance").toAbsolutePath();
        // Initializers run before the context refreshes, so the clock check happens before any
        // bean is created. The remaining arguments reach Spring as command-line properties.
        try (var context = new SpringApplicationBuilder(ApplianceApplication.class)
                .web(WebApplicationType.NONE)
                .initializers(_ -> ApplianceSystemClock.check())
                .properties(Map.of("spring.config.name", "nilo-appliance",
                        "nilo.appliance.state-directory", state.toString(),
                        "logging.file.name", state.resolve("appliance.log").toString()))
                .run(arguments)) {
            // When awaitShutdown returns, try-with-resources closes the context and so destroys
            // its beans.
            context.getBean(ApplianceDaemon.class).awaitShutdown();
        } catch (Exception failure) {
            // A failure during startup or while running is logged, and the process exits with
            // status 1.
            LOG.error("Run Nilo Appliance fails", failure);
            System.exit(1);
        }
    }

    @Bean
    ApplianceAccounts applianceAccounts(Environment environment) throws IOException {
        return new ApplianceAccounts(stateDirectory(environment));
    }

    @Bean
    ApplianceCloud applianceCloud(Environment environment,
            Optional<ApplianceModelService> model, Optional<ApplianceDovecot> dovecot) throws IOException {
        // The readiness supplier is evaluated on each call, so it is true only when a model
        // service exists and reports ready at that moment.
        return new ApplianceCloud(stateDirectory(environment),
                environment.getProperty("nilo.appliance.cloud.origin"),
                () -> model.filter(ApplianceModelService::modelReady).isPresent(), model.isPresent(),
                dovecot.isPresent());
    }

    @Bean
    @ConditionalOnProperty(name = "nilo.appliance.process-events.socket")
    ApplianceProcessEvents applianceProcessEvents(Environment environment,
            ApplianceCloud cloud, ApplianceMcpGateway mcp) throws IOException {
        var prefix = "nilo.appliance.process-events.";
        var securityDirectory = environment.getProperty(prefix + "enrollment-directory");
        // senders defaults to an empty string, and the enrollment directory is passed as null when
        // unset.
        var enrollment = new ApplianceSidecarEnrollment(
                environment.getProperty(prefix + "senders", ""),
                securityDirectory == null ? null : Path.of(securityDirectory));
        // MCP authorization follows the sidecar enrollment's authority.
        mcp.configureAuthorization(enrollment::authority);
        var packageSocket = environment.getProperty(prefix + "package-socket");
        var intake = new ApplianceProcessEvents(
                Path.of(environment.getRequiredProperty(prefix + "socket")),
                packageSocket == null ? null : Path.of(packageSocket),
                stateDirectory(environment).resolve("process-events"), enrollment,
                cloud::reportProcessEvent, mcp);
        // Publishing the discovery file happens after construction. If it fails, the intake is
        // closed before the failure is rethrown, and any close failure is attached as suppressed.
        try {
            var discoveryFile = environment.getProperty(prefix + "discovery-file");
            if (discoveryFile != null) intake.publishSocket(Path.of(discoveryFile));
            return intake;
        } catch (IOException failure) {
            try { intake.close(); }
            catch (InterruptedException interrupted) {
                // The interrupt flag is restored because catching InterruptedException clears it.
                Thread.currentThread().interrupt();
                failure.addSuppressed(interrupted);
            } catch (IOException closeFailure) { failure.addSuppressed(closeFailure); }
            throw failure;
        }
    }

    @Bean
    @ConditionalOnProperty(name = "nilo.appliance.metal-runtime")
    ApplianceModelService applianceModelService(Environment environment) {
        return new ApplianceModelService(stateDirectory(environment),
                Path.of(environment.getRequiredProperty("nilo.appliance.metal-runtime")),
                environment.getProperty("nilo.appliance.model.channel"),
                environment.getProperty("nilo.appliance.model.signing-key"));
    }

    /**
     * An empty destroyMethod turns off Spring's inferred close or shutdown call for this bean. The
     * bean exists only when all five mail properties are set.
     */
    @Bean(destroyMethod = "")
    @ConditionalOnProperty(prefix = "nilo.appliance.dovecot", name = {
            "binary", "certificate", "key", "accounts", "address"})
    ApplianceDovecot applianceDovecot(Environment environment) {
        var prefix = "nilo.appliance.dovecot.";
        return new ApplianceDovecot(stateDirectory(environment).resolve("mail"),
                Path.of(environment.getRequiredProperty(prefix + "binary")),
                Path.of(environment.getRequiredProperty(prefix + "certificate")),
                Path.of(environment.getRequiredProperty(prefix + "key")),
                Path.of(environment.getRequiredProperty(prefix + "accounts")),
                environment.getRequiredProperty(prefix + "address"));
    }

    @Bean
    ApplianceManagement applianceManagement(ApplianceAccounts accounts, ApplianceCloud cloud) {
        return new ApplianceManagement(accounts, cloud);
    }

    @Bean
    ApplianceHttpsServer applianceHttpsServer(Environment environment,
            ApplianceManagement management, ApplianceCloud cloud) throws Exception {
        // The HTTPS server takes its origin from the cloud component and listens on port 8443.
        return new ApplianceHttpsServer(stateDirectory(environment), management,
                cloud.origin(), 8443, false);
    }

    @Bean
    ApplianceWebsite applianceWebsite(ApplianceSiteContent site, Environment environment,
            ApplianceCloud cloud, ApplianceMcpGateway mcp) throws IOException {
        // A development port overrides the website port, binds to loopback only and skips the
        // range check. Otherwise the port defaults to 80, must be from 1 to 65535, and binds to
        // all interfaces.
        var localPort = environment.getProperty("nilo.appliance.development.website-port", Integer.class);
        var port = localPort != null
                ? localPort
                : environment.getProperty(WEBSITE_PORT, Integer.class, 80);
        if (localPort == null && (port < 1 || port > 65535))
            throw new IllegalArgumentException(WEBSITE_PORT + " must be between 1 and 65535");
        // The extension gets the site cache identity and uses its first 16 characters in the
        // bundle name.
        var extension = new ApplianceClaudeExtension(cloud.siteCacheIdentity());
        return new ApplianceWebsite(localPort != null ? "127.0.0.1" : "0.0.0.0", port, site, mcp, extension);
    }

    @Bean
    ApplianceSiteContent applianceSiteContent(Environment environment, ApplianceCloud cloud) {
        return new ApplianceSiteContent(stateDirectory(environment).resolve("website.json"),
                cloud.siteCacheIdentity());
    }

    @Bean
    ApplianceMcpGateway applianceMcpGateway(Environment environment, ApplianceCloud cloud) {
        return new ApplianceMcpGateway(stateDirectory(environment).resolve("mcp-capture.json"),
                cloud::installationReference);
    }

    @Bean
    ApplianceDaemon applianceDaemon(ApplianceCloud cloud, ApplianceHttpsServer httpsServer,
            ApplianceSiteContent site, ApplianceWebsite website,
            Optional<ApplianceModelService> model, Optional<ApplianceDovecot> dovecot,
            ApplianceMcpGateway mcp, Optional<ApplianceProcessEvents> processEvents,
            Environment environment) throws IOException {
        // The cloud component receives the gateway and website before the daemon is built.
        cloud.configureMcp(mcp, website);
        // The email worker exists only with a model service, and the mail hosting worker only with
        // the mail bean; otherwise each is passed as null.
        return new ApplianceDaemon(cloud, site, model.map(m -> new ApplianceEmailWorker(cloud, m)).orElse(null),
                dovecot.map(d -> new ApplianceMailHostingWorker(cloud, d, stateDirectory(environment).resolve("mail-hosting.json"))).orElse(null),
                httpsServer, website, model.orElse(null));
    }

    /**
     * Every bean reads the state directory from the property that main sets.
     */
    private static Path stateDirectory(Environment environment) {
        return Path.of(environment.getRequiredProperty("nilo.appliance.state-directory"));
    }

}
