/*
 * Callbacks through which RequestQueue's worker thread reports each request's outcome, passing the
 * id that queue assigned; each request gets at most one success or failure callback, run on the
 * worker thread rather than the caller's.
 */
package unnamed;

import java.util.Vector;

public interface ResultListener {
    void onCheckOk(int requestId, int statusId);

    void onStatusCode(int requestId, int code);

    void onRecommendFailed(int requestId);

    void onCheckFailed(int requestId);

    void onNotFound(int requestId);

    void onScoreSaved(int requestId, int result, String message);

    void onScoreResult(int requestId, int result, String message);

    void onGameResult(int requestId, Board game, String fileName, int slot);

    void onError(int requestId);

    void onListResult(int requestId, Vector items);

    void onStatusResult(int requestId, String message, int code);

    void onTextResult(int requestId, String text);

    void onPairResult(int requestId, String key, String value);
}
