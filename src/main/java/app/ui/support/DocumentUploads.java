/*
 * Uploads a document file and then submits its metadata to a document service, through a builder
 * whose public fields the caller fills in. upload validates the required fields and builds a JSON
 * metadata object. It then executes a streaming upload request that carries the file path,
 * followed by a SubmitFile request that carries the metadata. Both requests share one freshly
 * generated file ID and the same user token, and each gets its own request ID from the model. The
 * submit request's ID is returned.
 */
package app.ui.support;

import app.network.ApiRequest;
import app.util.ApplicationModel;
import app.util.CommonUtils;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentUploads {
    /**
     * Set the public fields, then call upload(). Only the model is required at construction; the
     * other required values are checked in upload().
     */
    public static class Builder {
        public ApplicationModel<?> model;
        /**
         * Boxed so that an unset value stays null and upload rejects it.
         */
        public Integer kcoNumber;
        public int linkType = LINK_TYPE_NONE;
        /**
         * Defaults to an empty map, which is sent as an empty keys array.
         */
        public Map<String, String> keys = Collections.emptyMap();

        public String originalFilename;
        public String fileExtension;
        public String filePath;

        public String category;
        public String description;
        public String group;

        public boolean encrypted = false;
        /**
         * Not checked. Whatever is set here, including null, is assigned to both requests.
         */
        public String userToken;
        /**
         * Only the submit request receives this flag.
         */
        public boolean submitAfterUpload = true;

        public Builder(ApplicationModel<?> model) {
            CommonUtils.validateNotNull(model);
            this.model = model;
        }

        /**
         * The checks run in the order shown, and the first missing value throws
         * IllegalStateException before any request is built or sent. The method returns the submit
         * request's ID, not the upload request's.
         */
        public String upload() {
            if (kcoNumber == null) {
                throw new IllegalStateException("Kco was not set");
            }

            if (originalFilename == null || fileExtension == null || filePath == null) {
                throw new IllegalStateException("Document was not set");
            }

            if (category == null) {
                throw new IllegalStateException("Document category not set");
            }

            if (description == null) {
                throw new IllegalStateException("Document description not set");
            }

            if (group == null) {
                throw new IllegalStateException("Document group not set");
            }

            // A random UUID with its dashes removed, which gives 32 hex digits. The same value
            // goes into the upload request and into the metadata's fileID, so it ties the uploaded
            // bytes to the submitted metadata.
            final String fileId = UUID.randomUUID().toString().replace("-", "");
            JSONObject data = new JSONObject();
            try {
                data.put("linkType", linkType);
                data.put("kco", kcoNumber.intValue());
                data.put("fileID", fileId);
                data.put("category", category);
                data.put("description", description);
                data.put("group", group);
                data.put("fileExtension", fileExtension);
                data.put("originalFilename", originalFilename);
                data.put("keys", toKeysJson(keys));
            } catch (JSONException jsonException) {
                // A JSONException from put or from toKeysJson is turned into an unchecked
                // exception here, so upload declares no checked exceptions.
                throw new RuntimeException("Failed to create request");
            }

            // Upload file
            {
                String uploadRequestId = model.newRequestId();
                ApiRequest uploadRequest = new ApiRequest();
                uploadRequest.requestId = uploadRequestId;
                uploadRequest.options = 260;
                uploadRequest.service = "M1xDocuments";
                uploadRequest.action = "Streaming/UploadFile";
                uploadRequest.transferMode = 1;
                uploadRequest.fileId = fileId;
                uploadRequest.noSession = true;

                uploadRequest.userToken = userToken;
                uploadRequest.fileExtension = fileExtension;
                if (filePath == null) {
                    throw new IllegalArgumentException("filePath can be null");
                }
                // Clearing the list first makes this file the only path the request carries.
                uploadRequest.filePaths.clear();
                uploadRequest.filePaths.add(filePath);
                uploadRequest.encrypted = encrypted;

                uploadRequest.execute();
            }

            // Submit file
            {
                // Built only after the upload request's execute call has returned.
                String submitRequestId = model.newRequestId();
                ApiRequest submitRequest = new ApiRequest();
                submitRequest.requestId = submitRequestId;
                submitRequest.options = 1;
                submitRequest.service = "M1xDocuments";
                submitRequest.action = "SubmitFile";
                submitRequest.setData(data);
                submitRequest.noSession = true;

                submitRequest.userToken = userToken;
                submitRequest.submitAfterUpload = submitAfterUpload;
                submitRequest.execute();

                return submitRequestId;
            }
        }

    }

    public static final int LINK_TYPE_NONE = 0;

    /**
     * Turns each map entry into an object with field and value members, in the map's iteration
     * order. For example, {a=1} becomes [{"field":"a","value":"1"}], and an empty map gives an
     * empty array.
     */
    public static JSONArray toKeysJson(Map<String, String> keys) throws JSONException {
        JSONArray array = new JSONArray();

        for (Map.Entry<String, String> keyEntry : keys.entrySet()) {
            JSONObject object = new JSONObject();
            object.put("field", keyEntry.getKey());
            object.put("value", keyEntry.getValue());
            array.put(object);
        }

        return array;
    }

}
