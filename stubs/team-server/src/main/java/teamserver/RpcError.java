// Team server stand-in: an error answered to a remote call.
package teamserver;

public class RpcError extends Exception {
    public final int status;
    public final String code;

    public RpcError(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }
}
