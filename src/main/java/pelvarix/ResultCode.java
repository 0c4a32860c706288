package pelvarix;

/**
 * Why a request that an ad sent on its own failed.
 */
public enum ResultCode {
    HTTP_ERROR(1), NETWORK_ERROR(2);

    private final int code;

    ResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
