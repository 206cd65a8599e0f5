package stub.server;

/** A refused REST call: the HTTP status and the message that the body carries. */
public final class ApiError extends RuntimeException {
    public final int status;

    public ApiError(int status, String message) {
        super(message);
        this.status = status;
    }
}
