/*
 * Result shape of click and view posts, filled by Gson by field name; BaseRepo's callbacks never
 * read it.
 */
package agency.ratin.ratinads.network.models;

public class ActionResponse {


    /**
     * Because this is typed as Object, Gson maps a JSON number to Double, an object to a map, and
     * so on.
     */
    private Object errorCode;
    private Integer identifier;
    private String message;
    private Boolean success;


    public Object getErrorCode() {
        return errorCode;
    }


    public Integer getIdentifier() {
        return identifier;
    }


    public String getMessage() {
        return message;
    }


    public Boolean getSuccess() {
        return success;
    }


    public void setErrorCode(Object errorCode) {
        this.errorCode = errorCode;
    }


    public void setIdentifier(Integer identifier) {
        this.identifier = identifier;
    }


    public void setMessage(String message) {
        this.message = message;
    }


    public void setSuccess(Boolean success) {
        this.success = success;
    }
}
