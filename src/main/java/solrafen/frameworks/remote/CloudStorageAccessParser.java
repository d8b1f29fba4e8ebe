package solrafen.frameworks.remote;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;

/**
 * Reads an access URI: its scheme-specific part is a percent-encoded JSON object, such as
 * azure-sas:%7B%22credentials%22%3A%7B...%7D%7D.
 */
public class CloudStorageAccessParser<T extends CloudStorageAccess> {

    private final Class<T> mClass;

    public CloudStorageAccessParser(Class<T> pClass) {
        mClass = pClass;
    }

    /**
     * Binds the decoded JSON to the parser's class, the "type" defaulting to the URI scheme, then
     * validates it.
     *
     * @throws JsonProcessingException as Jackson raises it (a JsonMappingException among others).
     * @throws IllegalStateException when the access does not validate.
     */
    public T parse(URI pUri) throws JsonProcessingException {
        JsonNode json = CloudStorageAccess.sMapper.readTree(pUri.getSchemeSpecificPart());
        if (json instanceof ObjectNode && !json.has("type")) {
            ((ObjectNode) json).put("type", pUri.getScheme());
        }
        T result = CloudStorageAccess.sMapper.treeToValue(json, mClass);
        result.validate();
        return result;
    }
}
