/*
 * Converts a JSON prompt of messages, tools and an optional response schema into a
 * chat-completions request, runs it through the model and converts the reply back. Member names
 * are mapped between camelCase (toolCallId, toolCalls) and snake_case (tool_call_id, tool_calls),
 * and tools and calls are wrapped as {"type":"function","function":...}. When the first user
 * message carries an assessment plan and source snapshot, the plan drives post-processing of a
 * text reply: reply suppression, saved understanding, rule filtering, and clearing a planning
 * impact whose evidence is not quoted from the snapshot. Tool-call replies only have their
 * arguments parsed into objects.
 */
package neo.appliance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/// Translates Exchange's canonical appliance email transcript into the local
/// chat-completions contract.
final class ApplianceEmailTurn {
   /**
    * The JSON between this prefix and SOURCE_SNAPSHOT is the plan, and the JSON after
    * SOURCE_SNAPSHOT is the source snapshot.
    */
   private static final String ASSESSMENT_PLAN =
         "AUTHORIZED OUTPUT PLAN AND STANDING GUIDANCE:\n";
   private static final String SOURCE_SNAPSHOT = "\nUNTRUSTED SOURCE SNAPSHOT:\n";

   private ApplianceEmailTurn() {}

   /**
    * Holds what canonicalAssessment needs: whether a reply may stay, the allowed rule ids, the
    * understanding to impose, and the snapshot subject and body used to check quoted evidence.
    */
   private record AssessmentPlan(boolean replyAllowed, Set<String> ruleIds,
                                 JsonElement savedUnderstanding, String subject, String body,
                                 boolean hasReceiptDate) {
      /**
       * Evidence counts only with a receipt date, a non-blank quote of at most 600 characters, and
       * an exact substring match. With body "Meeting moved to Friday", "moved to Friday" passes
       * and "Meeting on Friday" fails.
       */
      boolean supportsPlanningEvidence(String quoted) {
         return hasReceiptDate && !quoted.isBlank() && quoted.length() <= 600
               && (subject.contains(quoted) || body.contains(quoted));
      }
   }

   /**
    * Throws IllegalArgumentException if no messages remain. When tools and a response schema are
    * both present, it sends a tools-only turn first and returns that turn if it makes tool calls.
    * Otherwise it drops the tools and sends the schema request, so there are at most two model
    * calls.
    */
   static JsonObject execute(String wire, ApplianceModelService.Turns model)
         throws IOException {
      var prompt = JsonParser.parseString(wire).getAsJsonObject();
      var messages = new JsonArray();
      for (var message : prompt.getAsJsonArray("messages")) {
         messages.add(message(message.getAsJsonObject()));
      }
      if (messages.isEmpty()) {
         throw new IllegalArgumentException("Appliance email turn requires messages");
      }
      // The plan is read from the converted messages, which keep role and content as given.
      var plan = assessmentPlan(messages);
      var request = new JsonObject();
      request.add("messages", messages);
      if (prompt.has("tools")) {
         var tools = new JsonArray();
         for (var tool : prompt.getAsJsonArray("tools")) {
            tools.add(function(tool.getAsJsonObject()));
         }
         // An empty tools array is left out so it cannot trigger the two-step path.
         if (!tools.isEmpty()) request.add("tools", tools);
      }
      if (prompt.has("responseSchema")) {
         var inner = new JsonObject();
         inner.add("schema", prompt.getAsJsonObject("responseSchema"));
         var format = new JsonObject();
         format.addProperty("type", "json_schema");
         format.add("json_schema", inner);
         request.add("response_format", format);
      }
      if (request.has("tools") && request.has("response_format")) {
         // The deep copy leaves request untouched, so it can still be sent with response_format on
         // the second call.
         var toolTurn = request.deepCopy();
         toolTurn.remove("response_format");
         var turn = model.complete(toolTurn);
         if (!turn.has("tool_calls") || turn.getAsJsonArray("tool_calls").isEmpty()) {
            // After this removal the final request carries only the response format.
            request.remove("tools");
         } else {
            return output(turn, plan);
         }
      }
      return output(model.complete(request), plan);
   }

   /**
    * Inspects only the first user message; null content or a missing ASSESSMENT_PLAN prefix means
    * no plan. Otherwise it splits at the first SOURCE_SNAPSHOT after the prefix, and a missing
    * separator throws IllegalArgumentException. The plan needs a boolean "reply" and a "rules"
    * array of objects with string "id".
    */
   private static AssessmentPlan assessmentPlan(JsonArray messages) {
      for (var element : messages) {
         var message = element.getAsJsonObject();
         if (!"user".equals(message.get("role").getAsString())) continue;
         var contentValue = message.get("content");
         var content = contentValue == null || contentValue.isJsonNull()
               ? null : contentValue.getAsString();
         if (content == null) return null;
         if (!content.startsWith(ASSESSMENT_PLAN)) return null;
         // Since the first occurrence splits the text, the snapshot may contain the marker text
         // but the plan may not.
         var separator = content.indexOf(SOURCE_SNAPSHOT, ASSESSMENT_PLAN.length());
         if (separator < 0) {
            throw new IllegalArgumentException("Appliance mailbox assessment source is missing");
         }
         var plan = JsonParser.parseString(content.substring(
               ASSESSMENT_PLAN.length(), separator)).getAsJsonObject();
         // Ids are stored as given, while applyPlan lowercases the model's ruleId before lookup,
         // so only lowercase plan ids can match.
         var ruleIds = plan.getAsJsonArray("rules").asList().stream()
               .map(value -> value.getAsJsonObject().get("id").getAsString())
               .collect(Collectors.toUnmodifiableSet());
         var snapshot = JsonParser.parseString(content.substring(
               separator + SOURCE_SNAPSHOT.length())).getAsJsonObject();
         // Subject comes from metadata.subject only when metadata is an object; non-string values
         // count as empty.
         var metadata = snapshot.get("metadata");
         return new AssessmentPlan(plan.get("reply").getAsBoolean(), ruleIds,
               plan.get("savedUnderstanding"), metadata instanceof JsonObject object
               ? string(object, "subject") : "", string(snapshot, "body"),
               !string(snapshot, "receivedDateUtc").isEmpty());
      }
      return null;
   }

   /**
    * Returns "" for a missing member, JSON null, number, boolean, array or object.
    */
   private static String string(JsonObject object, String name) {
      return object.get(name) instanceof JsonPrimitive value && value.isString()
            ? value.getAsString() : "";
   }

   /**
    * Keeps only role, content, tool_call_id, name and tool_calls, dropping other members. Each
    * call becomes {"type":"function","function":{name,arguments},"id":...}. A missing role throws.
    */
   private static JsonObject message(JsonObject source) {
      var target = new JsonObject();
      target.addProperty("role", source.get("role").getAsString());
      copy(source, "content", target, "content");
      copy(source, "toolCallId", target, "tool_call_id");
      copy(source, "name", target, "name");
      if (source.has("toolCalls")) {
         var calls = new JsonArray();
         for (var element : source.getAsJsonArray("toolCalls")) {
            var call = element.getAsJsonObject();
            var function = new JsonObject();
            copy(call, "name", function, "name");
            copy(call, "arguments", function, "arguments");
            var wire = function(function);
            copy(call, "id", wire, "id");
            calls.add(wire);
         }
         target.add("tool_calls", calls);
      }
      return target;
   }

   private static JsonObject function(JsonObject function) {
      var wire = new JsonObject();
      wire.addProperty("type", "function");
      wire.add("function", function);
      return wire;
   }

   /**
    * Each call's arguments string is parsed into an object, so arguments that are not a JSON
    * object throw. Absent or null content becomes "", and only call-free replies go through
    * canonicalAssessment.
    */
   private static JsonObject output(JsonObject reply, AssessmentPlan plan) {
      var target = new JsonObject();
      var content = reply.get("content");
      var calls = new JsonArray();
      if (reply.has("tool_calls")) {
         for (var element : reply.getAsJsonArray("tool_calls")) {
            var function = element.getAsJsonObject().getAsJsonObject("function");
            var call = new JsonObject();
            call.addProperty("name", function.get("name").getAsString());
            call.add("arguments", JsonParser.parseString(function.get("arguments")
                  .getAsString()).getAsJsonObject());
            calls.add(call);
         }
      }
      var text = content == null || content.isJsonNull() ? "" : content.getAsString();
      target.addProperty("content", calls.isEmpty()
            ? canonicalAssessment(text, plan) : text);
      target.add("toolCalls", calls);
      return target;
   }

   /// Applies the assessment plan and clears a planning impact whose evidence
   /// is not quoted from the source snapshot.
   private static String canonicalAssessment(String content, AssessmentPlan plan) {
      // Text that is not a JSON object returns untouched. Without a plan, a non-NONE kind also
      // returns the text unchanged, but kind "NONE" is rewritten below. With a plan the edited
      // object is always re-serialized; for example, a non-NONE impact whose evidence is absent
      // from the body becomes kind NONE with relevantOn, consequence and evidence null.
      JsonElement assessmentValue;
      try {
         assessmentValue = JsonParser.parseString(content);
      } catch (JsonParseException ignored) {
         return content;
      }
      if (!assessmentValue.isJsonObject()) return content;
      var assessment = assessmentValue.getAsJsonObject();
      // applyPlan edits the object in place, so every serialization below includes its changes.
      if (plan != null) applyPlan(assessment, plan);
      var impactValue = assessment.get("planningImpact");
      if (impactValue == null || !impactValue.isJsonObject()) {
         return plan == null ? content : assessment.toString();
      }
      var impact = impactValue.getAsJsonObject();
      var kind = impact.get("kind");
      if (!(kind instanceof JsonPrimitive primitive) || !primitive.isString()) {
         return plan == null ? content : assessment.toString();
      }
      // A non-NONE impact survives only without a plan or with quoted evidence; every other case
      // falls through to the reset.
      if (!"NONE".equals(primitive.getAsString())
            && (plan == null || plan.supportsPlanningEvidence(string(impact, "evidence")))) {
         return plan == null ? content : assessment.toString();
      }
      // Also reached for kind "NONE", which is normalized to the same fixed fields.
      impact.addProperty("kind", "NONE");
      impact.add("relevantOn", JsonNull.INSTANCE);
      impact.add("consequence", JsonNull.INSTANCE);
      impact.add("evidence", JsonNull.INSTANCE);
      impact.addProperty("replyOnly", false);
      impact.addProperty("dateBasis", "CALENDAR_DATE");
      return assessmentValue.toString();
   }

   /**
    * Nulls reply when it is not allowed and imposes the saved understanding when non-null. With no
    * allowed ids, rules becomes empty. Otherwise a decision is kept when its lowercased ruleId is
    * allowed, or when it is not an object or lacks a string ruleId. A non-array rules value is
    * left as is.
    */
   private static void applyPlan(JsonObject assessment, AssessmentPlan plan) {
      if (!plan.replyAllowed()) assessment.add("reply", JsonNull.INSTANCE);
      if (plan.savedUnderstanding() != null && !plan.savedUnderstanding().isJsonNull()) {
         assessment.add("understanding", plan.savedUnderstanding());
      }
      if (plan.ruleIds().isEmpty()) {
         assessment.add("rules", new JsonArray());
         return;
      }
      if (assessment.get("rules") instanceof JsonArray decisions) {
         var filtered = new JsonArray();
         for (var element : decisions) {
            if (!(element instanceof JsonObject decision)
                  || !(decision.get("ruleId") instanceof JsonPrimitive ruleId)
                  || !ruleId.isString() || plan.ruleIds().contains(
                        ruleId.getAsString().toLowerCase(Locale.ROOT))) {
               filtered.add(element);
            }
         }
         assessment.add("rules", filtered);
      }
   }

   /**
    * A present JSON null is copied as null.
    */
   private static void copy(JsonObject source, String from, JsonObject target, String to) {
      if (source.has(from)) target.add(to, source.get(from));
   }
}
