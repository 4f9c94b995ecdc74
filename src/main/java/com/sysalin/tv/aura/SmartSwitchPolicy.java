/*
 * Builds hashed identities for live items and checks stored automatic-switch records against them,
 * with a per-chain hop limit. account, guard and endpoint all reduce to SHA-256 hex from hash.
 * valid checks a record from the source side, target checks whether a given item is its target,
 * and Budget limits how many switches chain together.
 */
package com.sysalin.tv.aura;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Validación y presupuestos de cambio automático de señal. */
public final class SmartSwitchPolicy {
    private SmartSwitchPolicy() {
    }

    /**
     * Returns 64 lowercase hex characters; the checked exception is rethrown unchecked.
     */
    public static String hash(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            for (byte source : bytes) result.append(String.format(Locale.ROOT, "%02x", source));
            return result.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String account(int service, String user) {
        return hash(service + "\n" + user);
    }

    /**
     * The guard changes when title, category or EPG id changes, so a record for an item whose
     * details differ no longer passes valid or target.
     */
    public static String guard(AuraCatalog.Item item) {
        return hash(new JSONArray().put(item.title).put(item.category).put(item.epgId).toString());
    }

    public static String endpoint(int service, String user, AuraCatalog.Item item) {
        return account(service, user) + ":" + item.id + ":" + guard(item);
    }

    /**
     * Besides matching the source account, id and guard, the record must be confirmed, point
     * somewhere other than the source, and carry a numeric target id and 64-hex target hashes.
     */
    public static boolean valid(JSONObject stream, int service, String user, AuraCatalog.Item source) {
        if (!AuraServices.valid(service) || stream == null) return false;
        return (!stream.optString("source_account").equals(stream.optString("target_account"))
                        || !stream.optString("source_id").equals(stream.optString("target_id")))
                && source.type.equals("live") && stream.optBoolean("confirmed")
                && stream.optString("source_account").equals(account(service, user))
                && stream.optString("source_id").equals(source.id)
                && stream.optString("source_guard").equals(guard(source))
                && AuraServices.valid(stream.optInt("target_service", -1))
                && stream.optString("target_id").matches("[0-9]+")
                && stream.optString("target_account").matches("[a-f0-9]{64}")
                && stream.optString("target_guard").matches("[a-f0-9]{64}");
    }

    public static boolean target(
            JSONObject stream, int service, String user, AuraCatalog.Item item) {
        return item.type.equals("live") && service == stream.optInt("target_service", -1)
                && account(service, user).equals(stream.optString("target_account"))
                && item.id.equals(stream.optString("target_id"))
                && guard(item).equals(stream.optString("target_guard"));
    }

    /**
     * A chain starts fresh on the first switch, after more than WINDOW has passed since the last
     * one, or when current is not the last endpoint. Within a chain there are at most two switches
     * and no revisits: A to B, then B to C is allowed, but C to D or C back to A is refused until
     * a fresh chain starts.
     */
    public static final class Budget {
        private static final long WINDOW = 120000L;
        private final Set<String> visited = new HashSet<>();
        private String last = "";
        private long at = -1L;
        private int hops;

        private boolean fresh(String key, long now) {
            return at < 0 || now - at > WINDOW || !key.equals(last);
        }

        public boolean allows(String current, String endpoint, long now) {
            return !current.equals(endpoint)
                    && (fresh(current, now) || hops < 2 && !visited.contains(endpoint));
        }

        public boolean take(String current, String endpoint, long now) {
            if (!allows(current, endpoint, now)) return false;
            if (fresh(current, now)) {
                visited.clear();
                visited.add(current);
                hops = 0;
            }
            visited.add(endpoint);
            last = endpoint;
            at = now;
            hops++;
            return true;
        }
    }

    /**
     * Offers only when the generation is non-negative, current and owned, and source and attached
     * are both true.
     */
    public static boolean canOffer(
            long generation, long current, long owner, boolean source, boolean attached) {
        return generation >= 0 && generation == current && owner == generation && source && attached;
    }
}
