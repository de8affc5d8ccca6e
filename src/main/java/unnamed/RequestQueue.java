/*
 * Runs network and storage requests on one background thread started by the constructor, so
 * callers do not block. Each queue method appends to four parallel Vectors (type, listener,
 * payload, id) and notifies under the object lock; run waits while they are empty, removes the
 * head of all four together, then does the blocking work through Board helpers outside the lock.
 * Multi-part payloads are joined with '|' when queued and split again in run. Each outcome reaches
 * the request's listener through one callback on the worker thread, skipped when stop was called
 * before the result is reported.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;

public final class RequestQueue implements Runnable {
    /**
     * Type tags are distinct Integer objects compared with == in run, which works because each
     * queue method enqueues these same static instances.
     */
    private static final Integer TYPE_RECOMMEND_GAMES;
    /**
     * Static, and pre-incremented, so ids start at 1.
     */
    private static int requestCounter;
    /**
     * These four Vectors stay the same length and index-aligned: every enqueue adds and every
     * dequeue removes one element from each, under this object's lock.
     */
    private Vector requestTypes = new Vector();
    private Vector listeners = new Vector();
    private Vector payloads = new Vector();
    private Vector requestIds = new Vector();

    private static final Integer TYPE_LOAD_SAVED_GAME = new Integer(-1);
    private static final Integer TYPE_FETCH_NICKNAME = new Integer(-2);

    private static final Integer TYPE_CHECK_STATUS;

    private static final Integer TYPE_LOOKUP_TEXT;

    private static final Integer TYPE_SUBMIT_ACTION;
    private static final Integer TYPE_SUBMIT_SCORE;
    /**
     * Volatile so run sees stop without holding the lock.
     */
    private volatile boolean stopped = false;

    /**
     * Returns the new id for matching against onScoreSaved or onError; run splits at the first two
     * '|', so a payload of 'abc|def' arrives as two values.
     */
    public final synchronized int queueSubmitScore(int gameId, String payload, ResultListener listener) {
        requestTypes.addElement(TYPE_SUBMIT_SCORE);
        listeners.addElement(listener);
        payloads.addElement(new StringBuffer().append(String.valueOf(gameId)).append("|").append(payload).toString());
        requestIds.addElement(new Integer(++requestCounter));
        notify();
        return requestCounter;
    }

    /**
     * Same payload format as queueSubmitScore; the outcome arrives through onScoreResult or
     * onError.
     */
    public final synchronized int queueSubmitAction(int actionId, String paramA, ResultListener listener) {
        requestTypes.addElement(TYPE_SUBMIT_ACTION);
        listeners.addElement(listener);
        payloads.addElement(new StringBuffer().append(String.valueOf(actionId)).append("|").append(paramA).toString());
        requestIds.addElement(new Integer(++requestCounter));
        notify();
        return requestCounter;
    }

    /**
     * With paramB, run splits at the last '|', so a query containing '|' stays whole; without
     * paramB, such a query is still split at its last '|'.
     */
    public final synchronized void queueLookupText(String query, String paramB, ResultListener listener) {
        requestTypes.addElement(TYPE_LOOKUP_TEXT);
        listeners.addElement(listener);
        if(paramB != null) query = new StringBuffer().append(query).append("|").append(paramB).toString();
        payloads.addElement(query);
        requestIds.addElement(new Integer(++requestCounter));
        notify();
    }

    /**
     * The payload always carries slot 0; run splits at the first '|', so the file name ends at its
     * first '|'.
     */
    public final synchronized void queueLoadSavedGame(String file, ResultListener listener) {
        requestTypes.addElement(TYPE_LOAD_SAVED_GAME);
        listeners.addElement(listener);
        payloads.addElement(new StringBuffer().append(file).append("|").append(String.valueOf(0)).toString());
        requestIds.addElement(new Integer(++requestCounter));
        notify();
    }

    /**
     * A bare id with no '|', so run passes a null page to checkStatus.
     */
    public final synchronized void queueCheckStatus(int gameId, ResultListener listener) {
        requestTypes.addElement(TYPE_CHECK_STATUS);
        listeners.addElement(listener);
        payloads.addElement(Integer.toString(gameId));
        requestIds.addElement(new Integer(++requestCounter));
        notify();
    }

    public final synchronized void queueFetchNickname(ResultListener listener) {
        requestTypes.addElement(TYPE_FETCH_NICKNAME);
        listeners.addElement(listener);
        payloads.addElement(null);
        requestIds.addElement(new Integer(++requestCounter));
        notify();
    }

    public final synchronized void queueRecommendGames(ResultListener listener) {
        requestTypes.addElement(TYPE_RECOMMEND_GAMES);
        listeners.addElement(listener);
        payloads.addElement(null);
        requestIds.addElement(new Integer(++requestCounter));
        notify();
    }

    /**
     * Loops until stopped; only the dequeue is synchronized, so new requests can be queued while a
     * slow one runs.
     */
    public final void run() {
        int intOut;
        while(!stopped) {
            Integer reqType;
            ResultListener listener;
            String data;
            int reqId;
            synchronized(this) {
                while(requestTypes.size() == 0) {
                    try {
                        // An interrupt is ignored; the loop rechecks stopped and the queue size.
                        wait();
                    } catch(InterruptedException e) {
                    }
                    // Returns here when stop wakes an idle worker.
                    if(stopped) {
                        return;
                    }
                }
                reqType = (Integer)requestTypes.elementAt(0);
                listener = (ResultListener)listeners.elementAt(0);
                data = (String)payloads.elementAt(0);
                reqId = ((Integer)requestIds.elementAt(0)).intValue();
                requestTypes.removeElementAt(0);
                listeners.removeElementAt(0);
                payloads.removeElementAt(0);
                requestIds.removeElementAt(0);
            }

            // Payload fields are joined with '|'
            DataInputStream dataIn;
            String value;
            StringBuffer buf;
            // Slot is the number after '|'; a stream that opens and loads with a result above -1
            // gives onGameResult, and any other outcome gives onNotFound.
            if(reqType == TYPE_LOAD_SAVED_GAME) {
                int sep = data.indexOf("|");
                String fileName = data.substring(0, sep);
                intOut = Integer.parseInt(data.substring(sep + 1));
                dataIn = Board.openSavedStream(intOut, 10, fileName);
                if(dataIn != null) {
                    Board game = new Board(false, false, false, false, false, false);
                    if(game.load(dataIn) > -1 && !stopped) {
                        listener.onGameResult(reqId, game, fileName, intOut);
                        // Skips the onNotFound call below.
                        continue;
                    }
                }

                if(!stopped) {
                    listener.onNotFound(reqId);
                }
            } else {
                if(reqType == TYPE_FETCH_NICKNAME) {
                    buf = new StringBuffer();
                    // A positive result means the nickname is in buf; zero or negative is passed
                    // on as a status code.
                    intOut = Board.fetchValue("nickname", buf);
                    if(!stopped) {
                        if(intOut > 0) {
                            listener.onTextResult(reqId, buf.toString());
                        } else {
                            listener.onStatusCode(reqId, intOut);
                        }
                    }
                } else if(reqType == TYPE_RECOMMEND_GAMES) {
                    Vector games = null;
                    DataOutputStream out = null;
                    dataIn = null;
                    Connection connection = null;

                    try {
                        HttpConnection conn = Board.openConnection();
                        connection = conn;
                        out = Board.openOutput(conn, 1);
                        // Writes the request name, then reads a count and, when it is positive, a
                        // length and that many strings; a count of zero or less, or any exception,
                        // leaves games null and reports onRecommendFailed.
                        out.writeUTF("M7RecommendGame");
                        DataInputStream dis = Board.openInput(conn);
                        dataIn = dis;
                        int count = dis.readInt();
                        if(count > 0) {
                            int n = dis.readInt();
                            games = new Vector(n);

                            for(int i = 0; i < n; ++i) {
                                games.addElement(dis.readUTF());
                            }
                        }
                    } catch (Exception e) {
                        games = null;
                    } finally {
                        // Closes output, input, then connection, each only if opened and ignoring
                        // close errors, so a failure part way still releases what was opened.
                        if(out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                            }
                        }

                        if(dataIn != null) {
                            try {
                                dataIn.close();
                            } catch (IOException e) {
                            }
                        }

                        if(connection != null) {
                            try {
                                connection.close();
                            } catch (IOException e) {
                            }
                        }
                    }

                    if(!stopped) {
                        if(games != null) {
                            listener.onListResult(reqId, games);
                        } else {
                            listener.onRecommendFailed(reqId);
                        }
                    }
                } else if(reqType == TYPE_SUBMIT_ACTION) {
                    // Splits at the first two '|': '4|a|b' gives id 4, 'a' and 'b', while '4|a'
                    // gives a null second value; a result of 0 or more counts as success.
                    buf = new StringBuffer();
                    int idx1 = data.indexOf("|");
                    int idx2 = data.indexOf("|", idx1 + 1);
                    int actionId = Integer.parseInt(data.substring(0, idx1));
                    String paramA;
                    String paramB;
                    if(idx2 != -1) {
                        paramA = data.substring(idx1 + 1, idx2);
                        paramB = data.substring(idx2 + 1);
                    } else {
                        paramA = data.substring(idx1 + 1);
                        paramB = null;
                    }

                    intOut = Board.sendRequest(actionId, paramA, paramB, buf);
                    if(!stopped) {
                        if(intOut >= 0) {
                            listener.onScoreResult(reqId, intOut, buf.toString());
                        } else {
                            listener.onError(reqId);
                        }
                    }
                } else if(reqType == TYPE_SUBMIT_SCORE) {
                    // Same parsing as the action branch, reported through onScoreSaved instead.
                    StringBuffer msg = new StringBuffer();
                    int sep1 = data.indexOf("|");
                    int sep2 = data.indexOf("|", sep1 + 1);
                    int mode = Integer.parseInt(data.substring(0, sep1));
                    String val1;
                    String val2 = null;
                    if(sep2 != -1) {
                        val1 = data.substring(sep1 + 1, sep2);
                        val2 = data.substring(sep2 + 1);
                    } else {
                        val1 = data.substring(sep1 + 1);
                    }

                    intOut = Board.sendRequest(mode, val1, val2, msg);
                    if(!stopped) {
                        if(intOut >= 0) {
                            listener.onScoreSaved(reqId, intOut, msg.toString());
                        } else {
                            listener.onError(reqId);
                        }
                    }
                } else if(reqType == TYPE_LOOKUP_TEXT) {
                    // Splits at the last '|', matching how queueLookupText joins; only a positive
                    // result counts as found, otherwise buf's text and the code go to
                    // onStatusResult.
                    int sep = data.lastIndexOf('|');
                    String paramOne;
                    String paramTwo = null;
                    if(sep >= 0) {
                        paramOne = data.substring(0, sep);
                        paramTwo = data.substring(sep + 1);
                    } else {
                        paramOne = data;
                    }

                    buf = new StringBuffer();
                    intOut = Board.lookupText(paramOne, paramTwo, buf);
                    if(!stopped) {
                        value = buf.toString();
                        if(intOut > 0) {
                            listener.onPairResult(reqId, paramOne, value);
                        } else {
                            listener.onStatusResult(reqId, value, intOut);
                        }
                    }
                } else if(reqType == TYPE_CHECK_STATUS) {
                    // Payloads from queueCheckStatus have no '|', so page stays null; only a
                    // positive result reports onCheckOk.
                    String page = null;
                    int statusId;
                    int sep = data.indexOf("|");
                    if(sep != -1) {
                        statusId = Integer.parseInt(data.substring(0, sep));
                        page = data.substring(sep + 1);
                    } else {
                        statusId = Integer.parseInt(data);
                    }

                    intOut = Board.checkStatus(statusId, page);
                    if(!stopped) {
                        if(intOut > 0) {
                            listener.onCheckOk(reqId, statusId);
                        } else {
                            listener.onCheckFailed(reqId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the flag before notifying, so a waiting worker wakes and returns; a request in progress
     * finishes but its callback is skipped.
     */
    public final void stop() {
        stopped = true;
        synchronized(this) {
            notify();
        }
    }

    static {
        new Integer(-3);
        // Tags -4 to -8 are assigned here; -1 and -2 are set where declared.
        TYPE_CHECK_STATUS = new Integer(-4);
        TYPE_RECOMMEND_GAMES = new Integer(-5);

        TYPE_LOOKUP_TEXT = new Integer(-6);
        TYPE_SUBMIT_ACTION = new Integer(-7);
        TYPE_SUBMIT_SCORE = new Integer(-8);
        requestCounter = 0;
    }

    /**
     * Starts the worker at construction; it runs until stop is called.
     */
    public RequestQueue() {
        new Thread(this).start();
    }
}
