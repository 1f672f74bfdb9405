/*
 * Turns a sign-server settings JSON document into a read-only tree holding CA policies and
 * processing templates. importFromAPI is the entry point. It parses the root object and passes
 * each array element to a nested fromJson factory, keeping only the elements that parse.
 * CaPolicies.fromJson reads its name-policy components, EKU template map and template infos, each
 * in its own try block, so one bad section leaves only that field unset instead of discarding the
 * whole policy. The array and map getters lazily swap a null field for an empty instance and store
 * it, so those getters never return null.
 */
package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SignServerParams extends AbstractImporter implements Serializable {

    public final static class ProcessingTemplateInfo {

        int id;
        String description;

        private ProcessingTemplateInfo() {
        }

        /**
         * Builds an instance from one array element of processingTemplates. Any exception is
         * logged and turns the result into null, and importFromAPI drops null results.
         */
        static ProcessingTemplateInfo fromJson(JSONObject jsonObject) {
            ProcessingTemplateInfo info = null;
            try {
                info = new ProcessingTemplateInfo();
                info.id = JsonUtils.getInt(jsonObject, "id");
                info.description = JsonUtils.getString(jsonObject, "description");
            } catch (Exception e) {
                Logger.error("SignServerParams", "Failed to import processing temple info", e);
                info = null;
            }

            return info;
        }

        public int getId() {
            return id;
        }

        @Nullable
        public String getDescription() {
            return description;
        }
    }

    public final static class SubjectNameComponent {

        boolean required;
        int order;
        String oid;
        String name;
        String value;
        String stringIdentifier;

        private SubjectNameComponent() {
        }

        /**
         * Unlike the other fields, oid and name are read with the org.json getString, which throws
         * JSONException when the key is missing. A component without oid or name therefore yields
         * null, and CaPolicies.fromJson logs and skips it.
         */
        static SubjectNameComponent fromJson(JSONObject jsonObject) {
            SubjectNameComponent component = null;
            try {
                component = new SubjectNameComponent();
                component.required = JsonUtils.getBoolean(jsonObject, "isRequired");
                component.order = JsonUtils.getInt(jsonObject, "order");
                component.oid = jsonObject.getString("oid");
                component.name = jsonObject.getString("name");
                component.value = JsonUtils.getString(jsonObject, "value");
                component.stringIdentifier = JsonUtils.getString(jsonObject, "stringIdentifier");
            } catch (Exception e) {
                component = null;
                Logger.error("SignServerParams", "Failed to import subject name component", e);
            }
            return component;
        }

        public boolean isRequired() {
            return required;
        }

        public int getOrder() {
            return order;
        }

        @NonNull
        public String getOid() {
            return oid;
        }

        @NonNull
        public String getName() {
            return name;
        }

        @Nullable
        public String getValue() {
            return value;
        }

        @Nullable
        public String getStringIdentifier() {
            return stringIdentifier;
        }
    }

    public static class TemplateInfo {

        /**
         * These fields are filled only inside CaPolicies.fromJson. That method keeps an instance
         * only when name, descriptionUri and templates are all non-null.
         */
        protected String name;
        protected String descriptionUri;
        protected String[] templates;

        private TemplateInfo() {
        }

        @NonNull
        public String getName() {
            return name;
        }

        @NonNull
        public String getDescriptionUri() {
            return descriptionUri;
        }

        @NonNull
        public String[] getTemplates() {
            // The empty array replaces null in the field, so later calls return that same stored
            // array.
            if (templates == null)
                templates = new String[0];
            return templates;
        }

    }

    public final static class CaPolicies {

        public enum CAType {
            CryptoProCA15Enroll,
            CryptoProCA20Enroll,
            OutOfBandEnroll
        }

        int id;
        String name;
        boolean active;
        boolean snChangesEnable;
        boolean allowUserMode;
        CAType caType;
        SubjectNameComponent[] namePolicy;
        /**
         * Raw map whose keys are the EKU JSON keys and whose values are String arrays.
         * getEkuTemplates hands it out as HashMap<String, String[]> through an unchecked
         * conversion.
         */
        HashMap ekuTemplates;
        TemplateInfo [] templateInfos;

        private CaPolicies() {
        }


        static CaPolicies fromJson(JSONObject jsonObject) {
            CaPolicies caPolicies = null;
            try {
                caPolicies = new CaPolicies();
                caPolicies.id = JsonUtils.getInt(jsonObject, "id");
                caPolicies.name = JsonUtils.getString(jsonObject, "name");
                caPolicies.active = JsonUtils.getBoolean(jsonObject, "active");
                caPolicies.snChangesEnable = JsonUtils.getBoolean(jsonObject, "snChangesEnable");
                caPolicies.allowUserMode = JsonUtils.getBoolean(jsonObject, "allowUserMode");

                // valueOf accepts only the exact constant name, such as "OutOfBandEnroll". A null
                // or any other string throws, and the exception is caught here, so caType stays
                // null but the policy is still kept.
                String caType = JsonUtils.getString(jsonObject, "caType");
                try {
                    caPolicies.caType = CAType.valueOf(caType);
                } catch (Exception e) {
                    Logger.warning("SignServerParams", "Failed to recognize CA type", e);
                }

                try {
                    // A missing namePolicy key makes getJSONArray throw, so the field stays null
                    // and getNamePolicy returns an empty array. A failure partway through the loop
                    // also discards every component read so far, because the array is assigned
                    // only after the loop.
                    JSONArray namePolicy = jsonObject.getJSONArray("namePolicy");
                    List<SubjectNameComponent> components = new ArrayList<>();
                    for (int i = 0; i < namePolicy.length(); i++) {
                        JSONObject component = namePolicy.getJSONObject(i);
                        SubjectNameComponent nameComponent = SubjectNameComponent.fromJson(component);
                        if (nameComponent == null) {
                            Logger.error("SignServerParams", "Failed to import SubjectNameComponent from " + component.toString());
                        } else {
                            components.add(nameComponent);
                        }
                    }
                    caPolicies.namePolicy = new SubjectNameComponent[components.size()];
                    components.toArray(caPolicies.namePolicy);
                } catch (Exception e) {
                    Logger.warning("SignServerParams", "Failed to import subject name components", e);
                }

                try {
                    // The map is created before the key check, so an absent or JSON-null
                    // ekuTemplates leaves an empty map rather than null. If a later key fails, say
                    // its value is not an array, the entries already put stay in the map.
                    caPolicies.ekuTemplates = new HashMap();
                    if (jsonObject.has("ekuTemplates") && !jsonObject.isNull("ekuTemplates")) {
                        JSONObject ekuTemplatesData = jsonObject.getJSONObject("ekuTemplates");
                        Iterator<String> iter = ekuTemplatesData.keys();
                        while(iter.hasNext()) {
                            String key = iter.next();
                            // Each key must map to a JSON array. For example, {"a":["x","y"]}
                            // stores "a" with a two-element String array.
                            JSONArray jsonArray = ekuTemplatesData.getJSONArray(key);
                            String [] ekuData = new String[jsonArray.length()];
                            for(int i = 0; i < jsonArray.length(); ++i) {
                                ekuData[i] =  jsonArray.getString(i);
                            }
                            caPolicies.ekuTemplates.put(key, ekuData);
                        }
                    }
                } catch (Exception e) {
                    Logger.warning("SignServerParams", "Failed to import ekuTemplates", e);
                }

                try {
                    // When templates is absent or null, templateInfos stays null and
                    // getTemplateInfos returns an empty array.
                    if (jsonObject.has("templates") && !jsonObject.isNull("templates")) {
                        JSONArray templatesData = jsonObject.getJSONArray("templates");

                        List<TemplateInfo> templateInfos = new ArrayList<>();

                        for(int i = 0; i < templatesData.length(); ++i) {
                            JSONObject templateData = templatesData.getJSONObject(i);
                            TemplateInfo info = new TemplateInfo();
                            if (templateData.has("name") && !templateData.isNull("name"))
                                info.name = templateData.getString("name");
                            if (templateData.has("descriptionUri") && !templateData.isNull("descriptionUri"))
                                info.descriptionUri = templateData.getString("descriptionUri");
                            if (templateData.has("templates") && !templateData.isNull("templates")) {
                                List<String> templateList = new ArrayList<>();
                                JSONArray templates = templateData.getJSONArray("templates");
                                for(int j = 0; j < templates.length(); ++j) {
                                    templateList.add(templates.getString(j));
                                }
                                info.templates = new String[templateList.size()];
                                templateList.toArray(info.templates);
                            }
                            // Entries missing any of the three parts are dropped without a log. An
                            // empty templates array still counts, because info.templates is then a
                            // non-null zero-length array.
                            if (info.name != null && info.descriptionUri != null && info.templates != null)
                                templateInfos.add(info);
                        }
                        // The array is sized from the filtered list. For example, three entries
                        // with one lacking descriptionUri give length 2.
                        caPolicies.templateInfos = new TemplateInfo[templateInfos.size()];
                        templateInfos.toArray(caPolicies.templateInfos);
                    }
                } catch (Exception e) {
                    Logger.error("SignServerParams", "Failed to import templates", e);
                }

            } catch (Exception e) {
                caPolicies = null;
                Logger.error("SignServerParams", "Failed to import CA policy", e);
            }

            return caPolicies;
        }

        public int getId() {
            return id;
        }

        @NonNull
        public String getName() {
            return name;
        }

        public boolean isActive() {
            return active;
        }

        public boolean isSnChangesEnable() {
            return snChangesEnable;
        }

        public boolean isAllowUserMode() {
            return allowUserMode;
        }

        @Nullable
        public CAType getCaType() {
            return caType;
        }

        @NonNull
        public SubjectNameComponent[] getNamePolicy() {
            if (namePolicy == null)
                namePolicy = new SubjectNameComponent[0];
            return namePolicy;
        }

        @NonNull
        public HashMap<String, String[]> getEkuTemplates() {
            if (ekuTemplates == null)
                ekuTemplates = new HashMap();
            return ekuTemplates;
        }

        @NonNull
        public TemplateInfo[] getTemplateInfos() {
            if (templateInfos == null)
                templateInfos = new TemplateInfo[0];
            return templateInfos;
        }
    }

    /**
     * Both fields stay null until importFromAPI runs, and the getters cover that case with empty
     * arrays.
     */
    ProcessingTemplateInfo[] processingTemplates;
    CaPolicies[] caPolicies;

    SignServerParams() {
    }

    @NonNull
    public ProcessingTemplateInfo[] getProcessingTemplates() {
        if (processingTemplates == null)
            processingTemplates = new ProcessingTemplateInfo[0];
        return processingTemplates;
    }

    @NonNull
    public CaPolicies[] getCaPolicies() {
        if (caPolicies == null)
            caPolicies = new CaPolicies[0];
        return caPolicies;
    }

    @Override
    @NonNull
    protected SignServerParams importFromAPI(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            List<CaPolicies> policies = new ArrayList<>();
            JSONArray caPolicies = jsonObject.getJSONArray("caPolicies");
            for (int i = 0; i < caPolicies.length(); i++) {
                CaPolicies caPolicy = CaPolicies.fromJson(caPolicies.getJSONObject(i));
                if (caPolicy != null)
                    policies.add(caPolicy);
            }
            this.caPolicies = new CaPolicies[policies.size()];
            policies.toArray(this.caPolicies);


            List<ProcessingTemplateInfo> templates = new ArrayList<>();
            JSONArray processingTemplates = jsonObject.getJSONArray("processingTemplates");
            for (int i = 0; i < processingTemplates.length(); i++) {
                ProcessingTemplateInfo processingTemplate = ProcessingTemplateInfo.fromJson(processingTemplates.getJSONObject(i));
                if (processingTemplate != null)
                    templates.add(processingTemplate);
            }
            this.processingTemplates = new ProcessingTemplateInfo[templates.size()];
            templates.toArray(this.processingTemplates);

            // This is reached only after both arrays are parsed and assigned, so a true flag means
            // both fields are non-null.
            imported = true;
        } catch (Exception e) {
            Logger.error("SignServerParams", "Failed to import Sign Server params", e);
            imported = false;
        }
        return this;
    }
}
