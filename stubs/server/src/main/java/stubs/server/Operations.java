package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * The operations of the stand-in for the company's back-end web service (for tests and the start
 * command): sign-in and sessions, configuration, the pass-through reads, the mGRN submissions and
 * documents, each answered from the Store and the request.
 */
final class Operations {

    /**
     * A signed-in session of a user in one company.
     */
    static final class Session {
        final String key;
        final JSONObject user;
        final String domain;
        final int kco;
        final String deviceId;
        long lastActive;
        boolean ended;
        boolean expired;

        Session(String key, JSONObject user, String domain, int kco, String deviceId) {
            this.key = key;
            this.user = user;
            this.domain = domain;
            this.kco = kco;
            this.deviceId = deviceId;
            this.lastActive = System.currentTimeMillis();
        }
    }

    /**
     * One request: its envelope, its data and (once checked) its session.
     */
    final class Call {
        final JSONObject envelope;
        final JSONObject data;
        Session session;

        Call(JSONObject envelope) {
            this.envelope = envelope;
            JSONObject data = envelope.optJSONObject("data");
            this.data = data == null ? new JSONObject() : data;
        }

        String userId() {
            return session.user.optString("id");
        }

        /**
         * The company asked for (the session's when none), which the user must have.
         */
        int company(int requested) {
            JSONArray companies = session.user.optJSONArray("companies");
            for (int i = 0; companies != null && i < companies.length(); i++) {
                if (companies.optInt(i) == requested) {
                    return requested;
                }
            }
            throw new ApiError(4, "Company " + requested + " is not available to user " + userId());
        }

        long since(String field) {
            return Store.parseStamp(data.optString(field, ""));
        }
    }

    final Store store;
    final Map<String, Session> sessions = new HashMap<>();

    Operations(Store store) {
        this.store = store;
    }

    /**
     * Runs the operation and gives its answer data.
     */
    JSONObject call(String service, String action, JSONObject envelope) throws JSONException {
        Call call = new Call(envelope);
        String op = (service + "/" + action).toLowerCase();
        switch (op) {
            case "m1xsession/login":
                return login(call);
            case "m1xsession/authconfig":
                return authConfig(call);
            default:
                break;
        }
        call.session = authenticate(envelope, op.startsWith("m1xdocuments/"));
        if (op.startsWith("mgrn/")) {
            // A queued submission may be sent again; it is applied once and answered the same.
            String requestId = envelope.optString("requestId", "");
            JSONObject answer = requestId.isEmpty() ? null : store.submissions.get(op + "/" + requestId);
            if (answer == null) {
                answer = submit(call, op);
                if (!requestId.isEmpty()) {
                    store.submissions.put(op + "/" + requestId, answer);
                }
            }
            return answer;
        }
        switch (op) {
            case "m1xsession/recordevent":
                return recordEvent(call);
            case "m1xsession/changepassword":
                return changePassword(call);
            case "m1xsession/updateregistration":
                return updateRegistration(call);
            case "m1xsession/configuration":
                return configuration(call);
            case "m1xsession/stringoverrides":
                return obj("overrides", domain(call.session.domain).optJSONObject("terminology"));
            case "m1xsession/updates":
                return updates(call);
            case "m1xpassthrough/jcj008":
                return headers(call, "contracts", "Jobs");
            case "m1xpassthrough/stj001":
                return headers(call, "stockLocations", "Locations");
            case "m1xpassthrough/poj003":
                return headers(call, "overheadDepartments", "OverheadDepartments");
            case "m1xpassthrough/poj004":
                return purchaseOrders(call);
            case "m1xpassthrough/jcj009":
                return wbs(call);
            case "m1xpassthrough/jcj011":
                return jobCostCodes(call);
            case "m1xpassthrough/jcu074":
                return jobCostCodeChanges(call);
            case "m1xpassthrough/jcu076":
                return costHeads(call);
            case "m1xpassthrough/jcu077":
                return list(call, "costCategories", "CostCategory", "kco", "CategoryCode", "CategoryDesc");
            case "m1xpassthrough/jcu095":
                return list(call, "units", "ti_unit", "tun_unit", "tun_desc", "tun_cat", "tun_alias");
            case "m1xpassthrough/poj006":
                return priorities(call);
            case "m1xpassthrough/poj007":
                return commodityCodes(call);
            case "m1xpassthrough/poj013":
                return requisitionTypes(call);
            case "m1xpassthrough/poj014":
                return grnHeaders(call);
            case "m1xpassthrough/poj008":
                return requisitions(call);
            case "m1xpassthrough/poj009":
                return materialResources(call);
            case "m1xdomainservice/fetchcotable":
                return codeTable(call);
            case "m1xdocuments/streaming/uploadfile":
                return uploadFile(call);
            case "m1xdocuments/submitfile":
                return submitFile(call);
            default:
                throw new ApiError(5, "Unknown operation " + service + "/" + action);
        }
    }

    private JSONObject submit(Call call, String op) throws JSONException {
        switch (op) {
            case "mgrn/submitgrn":
                return submitGrn(call);
            case "mgrn/submitrequisition":
                return submitRequisition(call);
            case "mgrn/chaserequisition":
                return chaseRequisition(call);
            default:
                throw new ApiError(5, "Unknown operation " + op);
        }
    }

    // Sessions

    /**
     * The session of the request: by its session key, or by its user token; document requests
     * sent without either are accepted from the device of a session of their user that was not
     * ended.
     */
    Session authenticate(JSONObject envelope, boolean document) {
        String key = envelope.optString("sessionKey", "");
        if (key.isEmpty() || envelope.isNull("sessionKey")) {
            key = envelope.isNull("userToken") ? "" : envelope.optString("userToken", "");
        }
        if (key.isEmpty() && document) {
            Session found = null;
            for (Session candidate : sessions.values()) {
                if (!candidate.ended && candidate.domain.equalsIgnoreCase(envelope.optString("domain"))
                        && candidate.user.optString("id").equalsIgnoreCase(envelope.optString("userId"))
                        && candidate.deviceId.equals(envelope.optString("deviceId"))
                        && (found == null || candidate.lastActive > found.lastActive)) {
                    found = candidate;
                }
            }
            if (found != null) {
                return found;
            }
        }
        Session session = sessions.get(key);
        if (session == null || session.ended) {
            throw new ApiError(2, "The session is not valid");
        }
        long timeout = store.settings.optLong("sessionTimeoutMinutes", 60) * 60000L;
        if (session.expired || System.currentTimeMillis() - session.lastActive > timeout) {
            session.expired = true;
            throw new ApiError(3, "The session has expired");
        }
        if (envelope.optBoolean("stayLoggedIn")) {
            session.lastActive = System.currentTimeMillis();
        }
        return session;
    }

    private JSONObject domain(String name) {
        JSONArray domains = store.settings.optJSONArray("domains");
        for (int i = 0; domains != null && i < domains.length(); i++) {
            JSONObject domain = domains.optJSONObject(i);
            if (domain.optString("name").equalsIgnoreCase(name)) {
                return domain;
            }
        }
        return null;
    }

    private JSONObject login(Call call) throws JSONException {
        JSONObject data = call.data;
        String domainName = data.optString("domain", call.envelope.optString("domain"));
        String userId = data.optString("userId", "");
        String password = data.optString("password", "");
        String token = data.isNull("token") ? "" : data.optString("token", "");
        JSONObject user = null;
        JSONArray users = store.settings.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject candidate = users.getJSONObject(i);
            if (!candidate.optString("domain").equalsIgnoreCase(domainName)) {
                continue;
            }
            boolean matches = token.isEmpty()
                    ? candidate.optString("id").equalsIgnoreCase(userId) && !password.isEmpty()
                            && password.equals(candidate.optString("password"))
                    : token.equals(candidate.optString("accessToken"))
                            && (userId.isEmpty() || candidate.optString("id").equalsIgnoreCase(userId));
            if (matches) {
                user = candidate;
            }
        }
        if (user == null || domain(domainName) == null) {
            throw new ApiError(1, "Invalid domain, user or password");
        }
        int kco = data.has("kco") ? data.getInt("kco") : user.getInt("kco");
        String deviceId = data.optString("deviceId", call.envelope.optString("deviceId"));
        Session session = new Session(UUID.randomUUID().toString().replace("-", ""), user,
                domain(domainName).getString("name"), kco, deviceId);
        call.session = session;
        call.company(kco);
        sessions.put(session.key, session);

        JSONArray companies = new JSONArray();
        JSONArray allCompanies = store.settings.getJSONArray("companies");
        JSONArray userCompanies = user.getJSONArray("companies");
        for (int i = 0; i < allCompanies.length(); i++) {
            JSONObject company = allCompanies.getJSONObject(i);
            for (int j = 0; j < userCompanies.length(); j++) {
                if (userCompanies.getInt(j) == company.getInt("kco")) {
                    companies.put(copy(company, "kco", "name"));
                }
            }
        }
        JSONObject out = new JSONObject();
        out.put("id", user.getString("id"));
        out.put("domain", session.domain);
        out.put("kco", kco);
        out.put("name", user.optString("name"));
        out.put("sessionKey", session.key);
        out.put("companies", companies);
        out.put("userPasswordRules", user.has("passwordRules")
                ? user.getJSONObject("passwordRules").getString("description") : JSONObject.NULL);
        out.put("personnelData", obj("prPersno", user.optString("prPersno")));
        return obj("user", out);
    }

    private JSONObject authConfig(Call call) {
        JSONObject domain = domain(call.data.optString("domain"));
        if (domain == null) {
            throw new ApiError(5, "Unknown domain " + call.data.optString("domain"));
        }
        JSONObject config = domain.optJSONObject("authConfig");
        return config == null ? obj("enabled", false) : config;
    }

    private JSONObject recordEvent(Call call) throws JSONException {
        JSONObject event = new JSONObject();
        event.put("domain", call.session.domain);
        event.put("userId", call.userId());
        event.put("kco", call.session.kco);
        event.put("deviceId", call.session.deviceId);
        event.put("event", call.data.getString("event"));
        event.put("log", call.data.optString("log"));
        event.put("time", System.currentTimeMillis());
        store.events.add(event);
        if ("Logout".equalsIgnoreCase(call.data.getString("event"))) {
            call.session.ended = true;
        }
        return obj("recorded", store.events.size());
    }

    private JSONObject changePassword(Call call) throws JSONException {
        JSONObject user = call.session.user;
        String oldPassword = call.data.getString("oldPassword");
        String newPassword = call.data.getString("newPassword");
        if (!oldPassword.equals(user.optString("password"))) {
            throw new ApiError(1, "The current password is wrong");
        }
        JSONObject rules = user.optJSONObject("passwordRules");
        if (rules == null) {
            throw new ApiError(4, "User " + call.userId() + " cannot change the password");
        }
        int digits = 0;
        int upper = 0;
        int symbols = 0;
        for (char ch : newPassword.toCharArray()) {
            if (Character.isDigit(ch)) {
                digits++;
            } else if (Character.isUpperCase(ch)) {
                upper++;
            } else if (!Character.isLetter(ch)) {
                symbols++;
            }
        }
        if (newPassword.length() < rules.optInt("minLength") || digits < rules.optInt("minDigits")
                || upper < rules.optInt("minUpperCase") || symbols < rules.optInt("minSymbols")
                || (rules.optBoolean("differentFromOld") && newPassword.equals(oldPassword))) {
            throw new ApiError(6, "The new password does not meet the rules: " + rules.optString("description"));
        }
        user.put("password", newPassword);
        return obj("changed", true);
    }

    private JSONObject updateRegistration(Call call) throws JSONException {
        String key = call.data.getString("subscriptionKey");
        int newKco = call.data.getInt("newKco");
        if (newKco == -1) {
            store.registrations.remove(key);
            return obj("registered", false);
        }
        JSONObject registration = new JSONObject();
        registration.put("domain", call.session.domain);
        registration.put("userId", call.userId());
        registration.put("kco", call.company(newKco));
        registration.put("pushToken", call.data.optString("pushToken"));
        store.registrations.put(key, registration);
        return obj("registered", true);
    }

    /**
     * The configuration of the company: the common entries of data.json ("*"), overridden by the
     * company's; an entry is a value, or {"value", "values": {sub-code: value}}.
     */
    private JSONObject configuration(Call call) throws JSONException {
        int kco = call.company(call.data.optInt("kco", call.session.kco));
        JSONObject all = store.settings.getJSONObject("configuration");
        Map<String, Object> merged = new HashMap<>();
        for (String part : new String[]{"*", String.valueOf(kco)}) {
            JSONObject section = all.optJSONObject(part);
            for (String code : keys(section)) {
                merged.put(code, section.get(code));
            }
        }
        JSONArray codes = call.data.optJSONArray("codes");
        Set<String> wanted = new HashSet<>();
        for (int i = 0; codes != null && i < codes.length(); i++) {
            wanted.add(codes.getString(i));
        }
        JSONArray entries = new JSONArray();
        for (Map.Entry<String, Object> entry : merged.entrySet()) {
            if (codes != null && !wanted.contains(entry.getKey())) {
                continue;
            }
            JSONObject out = obj("code", entry.getKey());
            if (entry.getValue() instanceof JSONObject) {
                JSONObject value = (JSONObject) entry.getValue();
                out.put("value", value.optString("value"));
                out.put("companyValues", value.has("values") ? value.getJSONObject("values") : new JSONObject());
            } else {
                out.put("value", String.valueOf(entry.getValue()));
                out.put("companyValues", new JSONObject());
            }
            entries.put(out);
        }
        return obj("entries", entries);
    }

    /**
     * What changed in the session's company since the stamp: one entry per changed row. Without a
     * stamp there is nothing to compare with, so the list is empty.
     */
    private JSONObject updates(Call call) throws JSONException {
        long since = call.since("updatesSince");
        JSONArray updates = new JSONArray();
        if (since >= 0) {
            for (Store.Table table : store.tables.values()) {
                for (Store.Row row : table.rows) {
                    if (row.stamp > since && (!row.data.has("kco") || row.data.optInt("kco") == call.session.kco)
                            && !table.name.equals("documents")) {
                        StringBuilder key = new StringBuilder();
                        for (String field : table.keys) {
                            if (!field.equals("kco")) {
                                key.append(key.length() == 0 ? "" : "/").append(row.data.optString(field));
                            }
                        }
                        JSONObject update = obj("type", table.name);
                        update.put("key", key.toString());
                        update.put("action", row.deleted ? "deleted" : "updated");
                        updates.put(update);
                    }
                }
            }
        }
        return obj("updates", updates);
    }

    // Reads

    private List<Store.Row> live(String table, int kco) {
        return changed(table, kco, -1, row -> true);
    }

    /**
     * The rows of the company (any company for kco -1) that pass the filter and changed since the
     * stamp; with no stamp (-1), those not deleted.
     */
    private List<Store.Row> changed(String table, int kco, long since, Predicate<Store.Row> filter) {
        List<Store.Row> rows = new ArrayList<>();
        for (Store.Row row : store.table(table).rows) {
            if ((kco < 0 || row.data.optInt("kco") == kco) && (since < 0 ? !row.deleted : row.stamp > since)
                    && filter.test(row)) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * The rows as {updatedName: [the fields of those not deleted], deletedName: [the deletedFields
     * of the deleted]}.
     */
    private static JSONObject split(List<Store.Row> rows, String updatedName, String[] fields, String deletedName,
                                    String... deletedFields) throws JSONException {
        JSONArray updated = new JSONArray();
        JSONArray deleted = new JSONArray();
        for (Store.Row row : rows) {
            if (row.deleted) {
                deleted.put(copy(row.data, deletedFields));
            } else {
                updated.put(copy(row.data, fields));
            }
        }
        JSONObject out = obj(updatedName, updated);
        out.put(deletedName, deleted);
        return out;
    }

    private JSONObject headers(Call call, String table, String arrayName) {
        int kco = call.company(call.data.optInt("CID", call.session.kco));
        JSONArray out = new JSONArray();
        for (Store.Row row : live(table, kco)) {
            out.put(row.data);
        }
        return obj(arrayName, out);
    }

    private JSONObject list(Call call, String table, String arrayName, String... fields) throws JSONException {
        int kco = call.company(call.data.optInt("CID", call.session.kco));
        JSONArray out = new JSONArray();
        for (Store.Row row : live(table, kco)) {
            out.put(copy(row.data, fields));
        }
        return obj(arrayName, out);
    }

    private static final String[] ORDER_FIELDS = {"poh_ordno", "poh_analysis", "poh_mpo", "poh_name", "avm_num",
            "poh_attention", "poh_attphone", "pot_qtyerr", "poh_blankettype", "poh_desc", "poh_odate", "poh_costobj"};

    private JSONObject purchaseOrders(Call call) throws JSONException {
        int kco = call.company(call.data.optInt("CID", call.session.kco));
        Set<String> types = new HashSet<>();
        for (String type : call.data.getString("poh_mpo").split(",")) {
            types.add(type.trim());
        }
        String analysis = call.data.optString("poh_analysis", "");
        long since = call.since("updatesSince");
        JSONArray updated = new JSONArray();
        JSONArray deleted = new JSONArray();
        JSONArray unavailable = new JSONArray();
        for (Store.Row row : changed("purchaseOrders", kco, since, row -> types.contains(row.data.optString("poh_mpo"))
                && row.data.optString("poh_analysis").equals(analysis))) {
            JSONObject order = row.data;
            if (row.deleted) {
                deleted.put(copy(order, "poh_ordno"));
            } else if (!order.optBoolean("available", true)) {
                unavailable.put(copy(order, "poh_ordno"));
            } else {
                JSONObject out = copy(order, ORDER_FIELDS);
                JSONArray items = new JSONArray();
                JSONArray stored = order.getJSONArray("Items");
                for (int i = 0; i < stored.length(); i++) {
                    JSONObject item = stored.getJSONObject(i);
                    if (item.getDouble("poi_qtybal") > 0) {
                        JSONObject itemOut = copy(item, "poi_item", "pol_desc", "pol_extradesc", "poi_qtybal",
                                "pol_uoq", "pol_plant", "jwb_code", "poi_single", "poi_ddate", "jsc_costtosct",
                                "jsc_cc", "pol_factor_del", "pol_uoq_del", "allowChangeWBS", "poi_price");
                        // Every optional number is sent: the client reads a missing one as NaN.
                        itemOut.put("pol_factor_del", item.optDouble("pol_factor_del", 0));
                        itemOut.put("poi_price", item.optDouble("poi_price", 0));
                        items.put(itemOut);
                    }
                }
                out.put("Items", items);
                updated.put(out);
            }
        }
        JSONObject out = obj("updated", updated);
        out.put("deleted", deleted);
        out.put("unavailable", unavailable);
        return out;
    }

    private JSONObject wbs(Call call) throws JSONException {
        int kco = call.company(call.data.optInt("CID", call.session.kco));
        Set<String> jobs = new HashSet<>();
        JSONArray asked = call.data.getJSONArray("Jobs");
        for (int i = 0; i < asked.length(); i++) {
            jobs.add(asked.getJSONObject(i).getString("job_num"));
        }
        return split(changed("wbs", kco, call.since("updatesSince"), row -> jobs.contains(row.data.optString("job_num"))),
                "updated", new String[]{"jwb_code", "jwb_desc", "jph_phase", "job_num", "jcs_section", "jca_activity"},
                "deleted", "jwb_code", "job_num");
    }

    /**
     * All the cost codes of a job: the client replaces its list with this one, so lastUpdate does
     * not narrow it.
     */
    private JSONObject jobCostCodes(Call call) throws JSONException {
        int kco = call.company(call.data.optInt("kco", call.session.kco));
        String job = call.data.getString("job_num");
        return split(changed("jobCostCodes", kco, -1, row -> row.data.optString("job_num").equals(job)),
                "CostCodes", new String[]{"jph_phase", "jcs_section", "jca_activity", "jsc_cc", "jcc_cc"}, "deleted");
    }

    private JSONObject jobCostCodeChanges(Call call) throws JSONException {
        List<Store.Row> rows = new ArrayList<>();
        JSONArray jobs = call.data.getJSONArray("Jobs");
        for (int i = 0; i < jobs.length(); i++) {
            String job = jobs.getJSONObject(i).getString("job_num");
            int kco = call.company(jobs.getJSONObject(i).optInt("kco", call.session.kco));
            rows.addAll(changed("jobCostCodes", kco, call.since("lastUpdate"), row -> row.data.optString("job_num").equals(job)));
        }
        return split(rows, "jc_costcode", new String[]{"jph_phase", "jcs_section", "jca_activity", "jsc_cc", "jcc_cc",
                "validcat"}, "delcostcode", "jph_phase", "jcc_cc");
    }

    private JSONObject costHeads(Call call) throws JSONException {
        List<Store.Row> rows = new ArrayList<>();
        String list = call.data.optString("CIDList", String.valueOf(call.data.optInt("CID", call.session.kco)));
        for (String company : list.split(",")) {
            rows.addAll(changed("costHeads", call.company(Integer.parseInt(company.trim())), call.since("lastUpdate"),
                    row -> true));
        }
        return split(rows, "jc_stndcc", new String[]{"kco", "jsc_cc", "jsc_desc", "jsc_jobclss", "jsc_defcat",
                "jsc_open", "validcat"}, "deljc_stndcc", "kco", "jsc_cc");
    }

    private JSONObject priorities(Call call) throws JSONException {
        return split(changed("requisitionPriorities", -1, call.since("updatesSince"), row -> true),
                "po_rprior", new String[]{"rpr_priorcd", "rpr_desc"}, "delpo_rprior", "rpr_priorcd");
    }

    private JSONObject commodityCodes(Call call) throws JSONException {
        int kco = call.company(call.data.optInt("CID", call.session.kco));
        String type = call.data.optString("tsv_type", "");
        return split(changed("commodityCodes", kco, call.since("updatesSince"),
                row -> type.isEmpty() || type.equals(row.data.optString("tsv_type"))),
                "ti_service", new String[]{"tsv_type", "tsv_code", "tsv_desc", "tsv_xdesc", "tsv_unit", "tcc_cc",
                        "tcc_cat", "occ_cc", "occ_cat", "tsv_mdim", "tsv_dimlabel__1", "tsv_dimlabel__2",
                        "tsv_dimunit", "tsv_diminfeet"},
                "delti_service", "tsv_type", "tsv_code");
    }

    private JSONObject requisitionTypes(Call call) throws JSONException {
        int kco = call.company(call.data.optInt("CID", call.session.kco));
        String type = call.data.optString("tip_type", "");
        JSONArray out = new JSONArray();
        for (Store.Row row : live("requisitionTypes", kco)) {
            if (type.isEmpty() || type.equals(row.data.getString("tip_type"))) {
                out.put(copy(row.data, "kco", "tip_type", "rqt_type", "rqt_desc", "rqt_allowmdim"));
            }
        }
        return obj("po_reqtype", out);
    }

    /**
     * The company's GRNs delivered in the last ignoreGRNsOverXDaysOld days.
     */
    private JSONObject grnHeaders(Call call) throws JSONException {
        int kco = call.company(call.data.optInt("CID", call.session.kco));
        String oldest = LocalDate.now().minusDays(call.data.optInt("ignoreGRNsOverXDaysOld", 365)).toString();
        return split(changed("grnHeaders", kco, call.since("updatesSince"),
                row -> row.deleted || row.data.optString("pgh_deldate").compareTo(oldest) >= 0),
                "updated", new String[]{"pgh_grnno", "pgh_supref", "pgh_deldate", "avm_num"}, "deleted", "pgh_grnno");
    }

    private static final String[] REQUISITION_FIELDS = {"rqh_reqno", "rqh_stage", "rqh_reqdby", "rqh_desc",
            "rqh_reqdate", "rqh_date", "rpr_priorcd", "rqh_delins", "otherNotes", "rqh_chaseddate", "rqh_chasedby",
            "rqh_chasednotes"};
    private static final String[] LINE_FIELDS = {"rql_seq", "rql_code", "rql_desc", "rql_type", "rql_qty",
            "rql_qtycom", "rql_uoq", "rql_tendalw", "rql_reqdate", "jwb_code", "jsc_cc", "rql_cat", "rql_dim__1",
            "rql_dim__2"};

    private JSONObject requisitions(Call call) throws JSONException {
        long since = call.since("updatesSince");
        JSONArray jobs = call.data.has("Jobs") ? call.data.getJSONArray("Jobs") : call.data.getJSONArray("jobs");
        JSONArray updated = new JSONArray();
        JSONArray deleted = new JSONArray();
        for (int i = 0; i < jobs.length(); i++) {
            JSONObject job = jobs.getJSONObject(i);
            int kco = call.company(job.optInt("kco", call.session.kco));
            String jobNum = job.getString("job_num");
            for (Store.Row row : changed("requisitions", kco, since, row -> row.data.optString("job_num").equals(jobNum))) {
                JSONObject requisition = row.data;
                if (row.deleted) {
                    deleted.put(copy(requisition, "rqh_reqno"));
                    continue;
                }
                JSONObject out = copy(requisition, REQUISITION_FIELDS);
                for (String field : REQUISITION_FIELDS) {
                    if (!out.has(field)) {
                        out.put(field, "");
                    }
                }
                Store.Row type = store.table("requisitionTypes").find(kco, "MATERIAL", requisition.optString("rqt_type"));
                out.put("rqt_allowmdim", type != null && type.data.optBoolean("rqt_allowmdim"));
                JSONArray lines = new JSONArray();
                JSONArray stored = requisition.getJSONArray("lines");
                for (int j = 0; j < stored.length(); j++) {
                    lines.put(copy(stored.getJSONObject(j), LINE_FIELDS));
                }
                out.put("lines", lines);
                updated.put(out);
            }
        }
        JSONObject out = obj("requisitions", updated);
        out.put("deletedRequisitions", deleted);
        return out;
    }

    /**
     * The job's resources, with the quantities requisitioned and ordered so far taken from the
     * job's requisition lines of the same type and code.
     */
    private JSONObject materialResources(Call call) throws JSONException {
        long since = call.since("updatesSince");
        String type = call.data.optString("tsv_type", "");
        JSONArray jobs = call.data.getJSONArray("Jobs");
        JSONArray updated = new JSONArray();
        JSONArray deleted = new JSONArray();
        for (int i = 0; i < jobs.length(); i++) {
            JSONObject job = jobs.getJSONObject(i);
            int kco = call.company(job.optInt("kco", call.session.kco));
            String jobNum = job.getString("job_num");
            for (Store.Row row : changed("materialResources", kco, since, row -> row.data.optString("job_num").equals(jobNum)
                    && (type.isEmpty() || type.equals(row.data.optString("tsv_type"))))) {
                JSONObject resource = row.data;
                if (row.deleted) {
                    deleted.put(copy(resource, "tsv_type", "kco", "job_num", "type", "code"));
                    continue;
                }
                double requisitioned = 0;
                double ordered = 0;
                for (Store.Row requisition : live("requisitions", kco)) {
                    if (!requisition.data.getString("job_num").equals(jobNum)) {
                        continue;
                    }
                    JSONArray lines = requisition.data.getJSONArray("lines");
                    for (int j = 0; j < lines.length(); j++) {
                        JSONObject line = lines.getJSONObject(j);
                        if (line.optString("rql_type").equals(resource.getString("type"))
                                && line.optString("rql_code").equals(resource.getString("code"))) {
                            requisitioned += line.optDouble("rql_qty", 0);
                            ordered += line.optDouble("rql_qtycom", 0);
                        }
                    }
                }
                JSONObject out = copy(resource, "tsv_type", "kco", "job_num", "type", "code", "catno", "description",
                        "budgetQty", "Unit", "validUnits", "tsv_code", "dim__1", "dim__2");
                out.put("dim__1", resource.optDouble("dim__1", 0));
                out.put("dim__2", resource.optDouble("dim__2", 0));
                out.put("requisitionedQty", requisitioned);
                out.put("orderedQty", ordered);
                updated.put(out);
            }
        }
        JSONObject out = obj("Resources", updated);
        out.put("deletedResources", deleted);
        return out;
    }

    /**
     * Rows of the company code tables (rejection reasons) of the types asked for: those created
     * since the stamp as "new", others changed as "updated", and deleted codes as "deleted".
     */
    private JSONObject codeTable(Call call) throws JSONException {
        int kco = call.company(call.data.optInt("kco", call.session.kco));
        long since = call.since("updatesSince");
        Set<String> types = new HashSet<>();
        JSONArray asked = call.data.getJSONArray("cta_rtype");
        for (int i = 0; i < asked.length(); i++) {
            types.add(asked.getString(i));
        }
        JSONArray created = new JSONArray();
        JSONArray updated = new JSONArray();
        JSONArray deleted = new JSONArray();
        for (Store.Row row : changed("rejectionReasons", kco, since, row -> types.contains(row.data.optString("cta_rtype")))) {
            if (row.deleted) {
                deleted.put(copy(row.data, "cta_rtype", "cta_code"));
            } else {
                (row.created > since ? created : updated).put(copy(row.data, "cta_rtype", "cta_code", "cta_desc"));
            }
        }
        JSONObject out = obj("new", created);
        out.put("updated", updated);
        out.put("deleted", deleted);
        return out;
    }

    // Submissions

    /**
     * Receives goods against an order: lowers the balance of each item by the accepted quantity
     * (in the order's unit), drops the order when nothing is left to receive, and records the GRN
     * header that POJ014 serves.
     */
    private JSONObject submitGrn(Call call) throws JSONException {
        JSONObject data = call.data;
        int kco = call.company(data.getInt("kco"));
        String orderNumber = data.getString("orderNumber");
        Store.Row order = store.table("purchaseOrders").find(kco, orderNumber);
        if (order == null || order.deleted) {
            throw new ApiError(5, "Purchase order " + orderNumber + " not found");
        }
        if (!order.data.optBoolean("available", true)) {
            throw new ApiError(4, "Purchase order " + orderNumber + " is not available for receipt");
        }
        String deliveryDate = date(data.getString("deliveryDate"), "deliveryDate");
        JSONArray lines = data.getJSONArray("lineItems");
        JSONArray items = order.data.getJSONArray("Items");
        Map<JSONObject, Double> received = new HashMap<>();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONObject item = null;
            for (int j = 0; j < items.length(); j++) {
                if (items.getJSONObject(j).getString("poi_item").equals(line.getString("item"))) {
                    item = items.getJSONObject(j);
                }
            }
            if (item == null) {
                throw new ApiError(4, "Order " + orderNumber + " has no item " + line.getString("item"));
            }
            double accepted = line.getDouble("quantityDelivered") - line.optDouble("quantityRejected", 0);
            if (accepted < 0) {
                throw new ApiError(4, "More rejected than delivered on item " + line.getString("item"));
            }
            // A quantity in the item's delivery unit is converted to the order unit.
            String unit = line.optString("unitOfQuantityDelivered", item.getString("pol_uoq"));
            double factor = item.optDouble("pol_factor_del", 0);
            if (factor != 0 && !unit.equals(item.getString("pol_uoq")) && unit.equals(item.optString("pol_uoq_del"))) {
                accepted *= factor;
            }
            Double sum = received.get(item);
            received.put(item, (sum == null ? 0 : sum) + accepted);
        }
        for (Map.Entry<JSONObject, Double> entry : received.entrySet()) {
            double balance = entry.getKey().getDouble("poi_qtybal");
            if ("E".equals(order.data.optString("pot_qtyerr")) && entry.getValue() > balance + 1e-9) {
                throw new ApiError(4, "Item " + entry.getKey().getString("poi_item") + " of order " + orderNumber
                        + ": " + entry.getValue() + " received exceeds the balance of " + balance);
            }
        }
        boolean open = false;
        for (int j = 0; j < items.length(); j++) {
            JSONObject item = items.getJSONObject(j);
            Double sum = received.get(item);
            double balance = item.getDouble("poi_qtybal") - (sum == null ? 0 : sum);
            balance = Math.max(0, Math.round(balance * 1e6) / 1e6);
            item.put("poi_qtybal", balance);
            open |= balance > 0;
        }
        if (open) {
            store.table("purchaseOrders").touch(order);
        } else {
            store.table("purchaseOrders").delete(order);
        }

        String grnNumber = String.format("G%06d", nextNumber("grnHeaders", kco, "pgh_grnno"));
        JSONObject grn = new JSONObject();
        grn.put("kco", kco);
        grn.put("pgh_grnno", grnNumber);
        grn.put("pgh_supref", data.optString("supplierReference"));
        grn.put("pgh_deldate", deliveryDate);
        grn.put("avm_num", order.data.getString("avm_num"));
        grn.put("poh_ordno", orderNumber);
        grn.put("m1x_ref", data.optString("m1x_ref"));
        grn.put("job_num", data.optString("job_num"));
        grn.put("wbsCode", data.optString("wbsCode"));
        grn.put("notes", data.optString("notes"));
        grn.put("pgh_unordered_goods", data.optString("pgh_unordered_goods"));
        grn.put("receivedBy", call.userId());
        grn.put("lineItems", lines);
        store.table("grnHeaders").put(grn);
        return obj("grnNumber", grnNumber);
    }

    /**
     * Adds (rsp_action A, numbered here) or updates (U) a material requisition and its lines
     * (A added, U updated, D deleted by rql_seq). Issued requisitions get stage 15, others 10.
     */
    private JSONObject submitRequisition(Call call) throws JSONException {
        JSONObject data = call.data;
        int kco = call.company(data.getInt("kco"));
        String job = data.getString("job_num");
        Store.Row contract = store.table("contracts").find(kco, job);
        if (contract == null || contract.deleted) {
            throw new ApiError(5, "Job " + job + " not found");
        }
        if (store.table("requisitionTypes").find(kco, "MATERIAL", data.getString("rqt_type")) == null) {
            throw new ApiError(4, "Unknown requisition type " + data.getString("rqt_type"));
        }
        String priority = data.optString("rpr_priorcd");
        if (!priority.isEmpty() && store.table("requisitionPriorities").find(priority) == null) {
            throw new ApiError(4, "Unknown priority " + priority);
        }
        JSONObject requisition;
        String action = data.getString("rsp_action");
        if ("A".equals(action)) {
            requisition = new JSONObject();
            requisition.put("kco", kco);
            requisition.put("job_num", job);
            requisition.put("rqh_reqno", String.format("RQ%06d", nextNumber("requisitions", kco, "rqh_reqno")));
            requisition.put("rqh_stage", 10);
            requisition.put("lines", new JSONArray());
        } else if ("U".equals(action)) {
            Store.Row row = store.table("requisitions").find(kco, data.getString("rqh_reqno"));
            if (row == null || row.deleted || !row.data.getString("job_num").equals(job)) {
                throw new ApiError(5, "Requisition " + data.getString("rqh_reqno") + " not found on job " + job);
            }
            // Changed on a copy, so that a refused change leaves the stored requisition as it was.
            requisition = new JSONObject(row.data.toString());
            if (requisition.getInt("rqh_stage") > 15) {
                throw new ApiError(4, "Requisition " + requisition.getString("rqh_reqno") + " can no longer be changed");
            }
        } else {
            throw new ApiError(4, "Unknown action " + action);
        }
        for (String field : new String[]{"rqt_type", "rqh_mpo", "otherNotes", "rpr_priorcd", "rqh_delins", "rqh_desc",
                "rqh_reqdby"}) {
            requisition.put(field, data.optString(field));
        }
        requisition.put("rqh_date", date(data.getString("rqh_date"), "rqh_date"));
        requisition.put("rqh_reqdate", date(data.getString("rqh_reqdate"), "rqh_reqdate"));
        requisition.put("rqh_priced", data.optBoolean("rqh_priced"));
        if (data.optBoolean("issueRequisition")) {
            requisition.put("rqh_stage", 15);
        }

        JSONArray stored = requisition.getJSONArray("lines");
        Set<String> codes = new HashSet<>();
        for (int j = 0; j < stored.length(); j++) {
            codes.add(stored.getJSONObject(j).optString("rql_type") + "\u0001" + stored.getJSONObject(j).optString("rql_code"));
        }
        JSONArray lines = data.getJSONArray("lines");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            String lineAction = line.getString("rsp_action");
            JSONObject target = null;
            int index = -1;
            if (!"A".equals(lineAction)) {
                for (int j = 0; j < stored.length(); j++) {
                    if (stored.getJSONObject(j).getLong("rql_seq") == line.getLong("rql_seq")) {
                        target = stored.getJSONObject(j);
                        index = j;
                    }
                }
                if (target == null) {
                    throw new ApiError(4, "Requisition line " + line.getLong("rql_seq") + " not found");
                }
            }
            if ("D".equals(lineAction)) {
                if (target.optDouble("rql_qtycom", 0) > 0) {
                    throw new ApiError(4, "Requisition line " + line.getLong("rql_seq") + " is already ordered");
                }
                stored.remove(index);
                continue;
            }
            if (target == null) {
                long seq = 0;
                for (int j = 0; j < stored.length(); j++) {
                    seq = Math.max(seq, stored.getJSONObject(j).getLong("rql_seq"));
                }
                target = new JSONObject();
                target.put("rql_seq", seq + 1);
                target.put("rql_qtycom", 0);
                stored.put(target);
            }
            for (String field : new String[]{"rql_code", "rql_desc", "rql_type", "rql_uoq", "jwb_code", "jsc_cc"}) {
                target.put(field, line.optString(field));
            }
            for (String field : new String[]{"rql_qty", "rql_tendalw", "rql_dim__1", "rql_dim__2"}) {
                target.put(field, line.optDouble(field, 0));
            }
            target.put("rql_cat", line.optString("jsc_cat"));
            String required = line.optString("rql_reqdate");
            target.put("rql_reqdate", required.isEmpty() ? "" : date(required, "rql_reqdate"));
            codes.add(target.getString("rql_type") + "\u0001" + target.getString("rql_code"));
        }
        store.table("requisitions").put(requisition);
        // The resources whose requisitioned quantity changed are served again.
        for (Store.Row resource : live("materialResources", kco)) {
            if (resource.data.getString("job_num").equals(job)
                    && codes.contains(resource.data.getString("type") + "\u0001" + resource.data.getString("code"))) {
                store.table("materialResources").touch(resource);
            }
        }
        return obj("rqh_reqno", requisition.getString("rqh_reqno"));
    }

    /**
     * Records a chase of an issued requisition: the notes, who chased and today's date.
     */
    private JSONObject chaseRequisition(Call call) throws JSONException {
        int kco = call.company(call.data.getInt("kco"));
        Store.Row row = store.table("requisitions").find(kco, call.data.getString("rqh_reqno"));
        if (row == null || row.deleted) {
            throw new ApiError(5, "Requisition " + call.data.getString("rqh_reqno") + " not found");
        }
        int stage = row.data.getInt("rqh_stage");
        if (stage < 10 || stage > 20) {
            throw new ApiError(4, "Requisition " + call.data.getString("rqh_reqno") + " cannot be chased at stage " + stage);
        }
        row.data.put("rqh_chasednotes", call.data.optString("rqh_chasednotes"));
        row.data.put("rqh_chasedby", call.userId());
        row.data.put("rqh_chaseddate", LocalDate.now().toString());
        store.table("requisitions").touch(row);
        return obj("rqh_reqno", row.data.getString("rqh_reqno"));
    }

    private JSONObject uploadFile(Call call) throws JSONException {
        String fileId = call.data.getString("fileId");
        byte[] content;
        try {
            content = Base64.getMimeDecoder().decode(call.data.getString("content"));
        } catch (IllegalArgumentException e) {
            throw new ApiError(4, "The file content is not base64");
        }
        store.files.put(fileId, content);
        JSONObject document = obj("fileId", fileId);
        document.put("extension", call.data.optString("extension"));
        document.put("encrypted", call.data.optBoolean("encrypted"));
        document.put("size", content.length);
        document.put("domain", call.session.domain);
        document.put("uploadedBy", call.userId());
        document.put("submitted", false);
        store.table("documents").put(document);
        JSONObject out = obj("fileId", fileId);
        out.put("size", content.length);
        return out;
    }

    /**
     * Files an uploaded document with its description and the keys of what it belongs to; a GRN
     * named by pgh_grnno must exist.
     */
    private JSONObject submitFile(Call call) throws JSONException {
        String fileId = call.data.getString("fileID");
        Store.Row row = store.table("documents").find(fileId);
        if (row == null || !store.files.containsKey(fileId)) {
            throw new ApiError(5, "File " + fileId + " has not been uploaded");
        }
        int kco = call.company(call.data.getInt("kco"));
        JSONArray keys = call.data.optJSONArray("keys");
        for (int i = 0; keys != null && i < keys.length(); i++) {
            JSONObject key = keys.getJSONObject(i);
            if ("pgh_grnno".equals(key.optString("field"))) {
                Store.Row grn = store.table("grnHeaders").find(kco, key.optString("value"));
                if (grn == null || grn.deleted) {
                    throw new ApiError(5, "GRN " + key.optString("value") + " not found");
                }
            }
        }
        JSONObject document = row.data;
        for (String field : new String[]{"linkType", "category", "description", "group", "fileExtension",
                "originalFilename"}) {
            document.put(field, call.data.opt(field));
        }
        document.put("kco", kco);
        document.put("keys", keys == null ? new JSONArray() : keys);
        int number = 0;
        for (Store.Row other : store.table("documents").rows) {
            number += other.data.optBoolean("submitted") ? 1 : 0;
        }
        if (!document.optBoolean("submitted")) {
            document.put("submitted", true);
            document.put("documentNumber", String.format("DOC%06d", number + 1));
        }
        store.table("documents").touch(row);
        JSONObject out = obj("fileId", fileId);
        out.put("documentNumber", document.getString("documentNumber"));
        return out;
    }

    /**
     * The content of a document for a download, checked against the session key.
     */
    byte[] download(String sessionKey, String fileId) {
        JSONObject envelope = new JSONObject();
        try {
            envelope.put("sessionKey", sessionKey);
        } catch (JSONException e) {
            throw new ApiError(4, e.getMessage());
        }
        authenticate(envelope, false);
        byte[] content = store.files.get(fileId);
        if (content == null) {
            throw new ApiError(5, "Document " + fileId + " not found");
        }
        return content;
    }

    /**
     * The web geocoding fallback of the app (GET .../maps/api/geocode/json?address=...): the place
     * of the table "places" whose post code stands in the address text as a whole word (letters and
     * spaces compared case-insensitively); the longest such post code wins.
     */
    JSONObject geocode(String address) throws JSONException {
        JSONObject answer = new JSONObject();
        JSONArray results = new JSONArray();
        if (address == null || address.trim().isEmpty()) {
            answer.put("status", "INVALID_REQUEST");
            answer.put("results", results);
            return answer;
        }
        String text = " " + address.toUpperCase().replaceAll("[^A-Z0-9]+", " ").trim() + " ";
        JSONObject found = null;
        for (Store.Row row : store.table("places").rows) {
            String postCode = row.data.optString("post_code").toUpperCase().replaceAll("[^A-Z0-9]+", " ").trim();
            if (!row.deleted && !postCode.isEmpty() && text.contains(" " + postCode + " ")
                    && (found == null || postCode.length() > found.optString("post_code").trim().length())) {
                found = row.data;
            }
        }
        if (found != null) {
            JSONObject location = new JSONObject();
            location.put("lat", found.getDouble("lat"));
            location.put("lng", found.getDouble("lng"));
            JSONObject result = new JSONObject();
            result.put("formatted_address", found.optString("name") + ", " + found.optString("post_code"));
            result.put("geometry", obj("location", location));
            results.put(result);
        }
        answer.put("status", found == null ? "ZERO_RESULTS" : "OK");
        answer.put("results", results);
        return answer;
    }

    // Helpers

    /**
     * One more than the highest number among the company's values of the field (digits only).
     */
    private int nextNumber(String table, int kco, String field) {
        int max = 0;
        for (Store.Row row : store.table(table).rows) {
            if (row.data.optInt("kco") == kco) {
                String digits = row.data.optString(field).replaceAll("\\D", "");
                if (!digits.isEmpty()) {
                    max = Math.max(max, Integer.parseInt(digits));
                }
            }
        }
        return max + 1;
    }

    private static String date(String text, String field) {
        try {
            return LocalDate.parse(text.length() > 10 ? text.substring(0, 10) : text).toString();
        } catch (DateTimeParseException e) {
            throw new ApiError(4, "Invalid date in " + field + ": '" + text + "'");
        }
    }

    static List<String> keys(JSONObject object) {
        List<String> names = new ArrayList<>();
        if (object != null) {
            java.util.Iterator<String> it = object.keys();
            while (it.hasNext()) {
                names.add(it.next());
            }
        }
        return names;
    }

    static JSONObject obj(String key, Object value) {
        JSONObject object = new JSONObject();
        try {
            object.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    static JSONObject copy(JSONObject source, String... fields) throws JSONException {
        JSONObject out = new JSONObject();
        for (String field : fields) {
            if (source.has(field)) {
                out.put(field, source.get(field));
            }
        }
        return out;
    }
}
