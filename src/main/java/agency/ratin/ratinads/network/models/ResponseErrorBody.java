package agency.ratin.ratinads.network.models;

/**
 * Gson fills this from an error response: {"error":{"code":8100,"message":"..."}}.
 */
public class ResponseErrorBody {
    private Error error;

    public Error getError() {
        return error;
    }

    public static class Error {
        private Integer code;
        private String message;

        public Integer getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
