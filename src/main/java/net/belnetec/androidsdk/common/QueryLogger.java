package net.belnetec.androidsdk.common;

/**
 * Logs one query under a request id, which the query's HTTP requests log under too.
 */
public class QueryLogger {
    private final int _id;
    private final String _text;

    /**
     * formatOrText is used as a format only when args are given.
     */
    public QueryLogger(String formatOrText, Object... args) {
        _id = RequestId.obtainId(-1);
        _text = args.length > 0 ? String.format(formatOrText, args) : formatOrText;
        Log.fd("Request #%d: %s", _id, _text);
    }

    public int getId() {
        return _id;
    }

    public void success() {
        Log.fd("Request #%d succeeded: %s", _id, _text);
    }

    public void failure(String error) {
        Log.fe("Request #%d failed: %s: %s", _id, _text, error);
    }

    public void failure(Exception ex) {
        Log.e(String.format("Request #%d failed: %s", _id, _text), ex);
    }

    public void verbose(String message) {
        Log.fv("Request #%d: %s", _id, message);
    }

    public void debug(String message) {
        Log.fd("Request #%d: %s", _id, message);
    }
}
