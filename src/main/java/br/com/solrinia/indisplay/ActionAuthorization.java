/*
 * Guards a single pending exit or logout request with a token and an epoch: begin opens it, and
 * complete yields the action only for the current token, a successful result and an unchanged
 * epoch.
 */
package br.com.solrinia.indisplay;

final class ActionAuthorization {
    static final int NONE = 0;
    static final int EXIT = 1;
    static final int LOGOUT = 2;

    private int action = NONE;
    private int epoch;
    private int requestId;
    private int nextId = 1_000;

    int begin(int requestedAction, int currentEpoch) {
        // Returns 0 if a request is already pending or the action is unknown; the first token is
        // 1001.
        if (action != NONE || requestedAction != EXIT && requestedAction != LOGOUT) return 0;
        action = requestedAction;
        epoch = currentEpoch;
        requestId = ++nextId;
        return requestId;
    }

    int complete(int token, boolean success, int currentEpoch) {
        if (action == NONE || token != requestId) return NONE;
        int completed = success && epoch == currentEpoch ? action : NONE;
        cancel();
        return completed;
    }

    void cancel() {
        action = NONE;
        requestId = 0;
    }

    boolean pending() {
        return action != NONE;
    }
}
