package unnamed;

/**
 * Popup screen that builds one Board per screen id in createItem2; the numeric screen ids double
 * as the target values passed in addRow's last argument.
 */
public final class GameScreen extends PopupCanvas implements ResultListener, Runnable {

    // ----------------------------------------------------------
    // === Fields ===
    // ----------------------------------------------------------

    // award flag index shown on each row of the award list (screen 48)
    private static int[] actionCodes = {3, 6, 8, 11, 12, 13, 14, 15, 16, 17};
    protected boolean completed;
    private int fallingY;
    private int colIndex;
    private int digits;
    private int scrollOffset;
    private int timerStart;
    private int pageIndex;
    private boolean canSelect;
    private char[][] labelNames;
    private int[] sigIndex;
    private int menuDepth;
    private char[][] helpText;
    private Board infoBoard;
    private int pendingRequest;
    private int displayCount;
    private Object selectCommand;
    private int selectedOption;
    private Object backCommand;
    private char[][] summaryLines;
    private Object buttonB;
    private boolean hasExtraItem;
    private Object backLabel;
    private boolean useAltText;
    private Object backAction;
    private Object detailCommand;
    private Object cancelLabel;
    private Object altLabel;
    private Object contextObj;
    private Object cancelCommand;
    private Object changeCommand;
    public int screenId;
    public Board[] items2;
    public int boardWidth;
    public int score;
    public int count = 0;
    public int round;
    public boolean[] awardFlags;
    public boolean compact2;
    char[] nameBuffer;
    int cursorPos;

    // ----------------------------------------------------------
    // === Menu building ===
    // ----------------------------------------------------------

    /** Builds the board for the given screen id; returns the current menu when nothing is built. */
    protected final Board createItem2(int arg) {
        prepare();
        // Fallback result; case 30 overwrites it and breaks, and cases 0 and 17 return it
        // untouched when there are no languages.
        Board result = menu;
        switch (arg) {
            case 0:
                // With no languages the language screen is not built at all and the current menu
                // is returned instead.
                if (hasLanguages()) {
                    int i = 0;
                    addRow(0, -2, "Language".toCharArray(), -2, -3, buttonB, backCommand);
                    // One row per language, indexed 0 to languageCount() - 1, so the selected row
                    // index is the language index.
                    while (i < languageCount()) {
                        addRow(0, i, languageName(i), null, -1);
                        i++;
                    }
                    return build();
                }
                break;
            case 1: {
                addRow(1, -3, null, -2, -1, backLabel, backAction);
                char[][] content = new char[1][];
                // The count is shown as decimal text, e.g. a displayCount of 12 becomes the
                // characters "12".
                content[0] = Integer.toString(displayCount).toCharArray();
                if (!alternate) {
                    addRow(1, 0, textFor(65, labelNames, 1), content, -1);
                } else {
                    addRow(1, 0, textFor(66, labelNames, 1), content, -1);
                }
                Board board = build();
                // Width 1000 is wider than the 600 used by screens 3 and 4.
                board.setWidth(1000);
                return board;
            }
            case 3: {
                addRow(3, -10, null, -3, -3, selectCommand, backCommand);
                // When compact2 is false the body row is an empty char array rather than null, so
                // the row still exists.
                if (!compact2) {
                    addRow(3, 0, "".toCharArray(), null, -1);
                } else {
                    addRow(3, 0, textFor(62, labelNames, 1), null, -1);
                }
                Board board = build();
                board.setWidth(600);
                // Screen 3 gets height 10000 and screen 4 gets 2000 below, with width 600 for
                // both.
                board.setHeight(10000);
                return board;
            }
            case 4: {
                addRow(4, -11, null, -3, -3, null, backCommand);
                if (!compact2) {
                    addRow(4, 0, "".toCharArray(), null, 3);
                } else {
                    addRow(4, 0, textFor(62, labelNames, 1), null, 3);
                }
                Board board = build();
                board.setWidth(600);
                board.setHeight(2000);
                return board;
            }
            case 5: {
                addRow(5, -2, textFor(72, labelNames, 1), -2, 16, buttonB, detailCommand);
                // Default target of the third row is screen 45; envIndex 1 to 18 redirects it to
                // 18, and a non-custom or trial build redirects it to 19.
                int target = 45;
                // Only in this envIndex range does the extra row at index 0 appear; envIndex 0 and
                // values above 18 skip it.
                if (super.envIndex > 0 && super.envIndex <= 18) {
                    target = 18;
                    addRow(5, 0, textFor(60, labelNames, 1), null, -1);
                } else if (!isCustom() || isTrial()) {
                    target = 19;
                }
                addRow(5, 1, textFor(63, labelNames, 1), null, 47);
                addRow(5, 2, textFor(61, labelNames, 1), null, target);
                addRow(5, 3, textFor(79, labelNames, 1), null, 48);
                // The row leading to screen 35 appears only for a custom, non-trial build; its
                // label depends on getCode(), with SPR and NXT sharing one text and CNG using
                // textFor(-1).
                if (isCustom() && !isTrial()) {
                    if (!getCode().equals("SPR") && !getCode().equals("NXT")) {
                        if (getCode().equals("CNG")) {
                            addRow(5, 35, textFor(-1, labelNames, 1), null, 35);
                        } else {
                            addRow(5, 35, textFor(123, labelNames, 1), null, 35);
                        }
                    } else {
                        addRow(5, 35, textFor(105, labelNames, 1), null, 35);
                    }
                }
                // The return value is ignored here; only the call itself happens at this point.
                languageEnabled();
                addRow(5, 5, textFor(64, labelNames, 1), null, 6);
                if (hasExtraItem) {
                    addRow(5, 6, textFor(92, labelNames, 1), null, 8);
                }
                if (!isCustom()) {
                    // Only non-custom builds get the row leading to screen 9; useAltText switches
                    // its label from text 112 to 70.
                    final int index = !useAltText ? 112 : 70;
                    addRow(5, 9, textFor(index, labelNames, 1), null, 9);
                }
                // These two rows take their text from helpText with last argument 0, unlike the
                // rows above that use labelNames with 1.
                addRow(5, 8, textFor(25, helpText, 0), null, 11);
                addRow(5, 10, textFor(20, helpText, 0), null, 16);
                return build();
            }
            case 6: {
                addRow(6, -2, textFor(64, labelNames, 1), -2, 5, buttonB, backCommand);
                // Each settings row shows the current state: alternate picks between two mode
                // texts, and the sound and vibra flags pick between on and off texts.
                final char[] modeText = !alternate ? textFor(28, helpText, 0) : textFor(27, helpText, 0);
                addRow(6, 1, modeText, null, -1);
                final char[] soundText = PopupCanvas.soundEnabled
                        ? textFor(37, helpText, 0) : textFor(38, helpText, 0);
                addRow(6, 4, soundText, null, -1);
                final char[] vibraText = PopupCanvas.vibraEnabled
                        ? textFor(39, helpText, 0) : textFor(40, helpText, 0);
                addRow(6, 5, vibraText, null, -1);
                // The language row is added last, after sound and vibra, and only when
                // languageEnabled() returns true.
                if (languageEnabled()) {
                    addRow(6, 0, textFor(71, labelNames, 1), null, -1);
                }
                return build();
            }
            case 7:
                break;
            case 8:
                addRow(8, -3, null, -1, 5, backLabel, backAction);
                addRow(8, 0, textFor(67, labelNames, 1), null, -1);
                return build();
            case 9:
                return buildMenu(9, selectCommand, -1, backCommand, 5);
            case 10:
                return buildMenu(10, selectCommand, -2, null, -3);
            case 11:
                // Screen 11 returns to 5, while screens 12 to 15 return to 11.
                return createMenu(arg, 5);
            case 12:
            case 13:
            case 14:
            case 15:
                return createMenu(arg, 11);
            case 16:
                addRow(16, -3, null, -1, 5, backLabel, backAction);
                addRow(16, 0, textFor(74, labelNames, 1), null, -1);
                return build();
            case 17:
                if (hasLanguages()) {
                    int i = 0;
                    addRow(17, -2, textFor(71, labelNames, 1), -2, 6, buttonB, backCommand);
                    while (i < languageCount()) {
                        addRow(17, i, languageName(i), null, -1);
                        i++;
                    }
                    return build();
                }
                break;
            case 18:
                addRow(18, -3, null, -1, 5, backLabel, backAction);
                addRow(18, 0, textFor(69, labelNames, 1), null, -1);
                return build();
            case 19: {
                // While editing, a copy one char longer is built with a trailing '_' or ' ' that
                // alternates with underscoreOn; inputText itself is left unchanged.
                char[] text = inputText;
                char[] input;
                if (isEditing()) {
                    input = new char[text.length + 1];
                    final int loc = text.length;
                    System.arraycopy(text, 0, input, 0, text.length);
                    input[loc] = underscoreOn ? '_' : ' ';
                } else {
                    input = text;
                }
                // With empty input the left soft key is hidden (null command, size -3) and the
                // right key goes back; once text exists the left key becomes buttonB and the right
                // key altLabel.
                final int leftSize = inputText.length == 0 ? -3 : -1;
                final Object leftCommand = inputText.length != 0 ? buttonB : null;
                final Object rightCommand = inputText.length != 0 ? altLabel : backCommand;
                addRow(19, -5, null, leftSize, -1, leftCommand, rightCommand);
                addRow(19, 0, textFor(68, labelNames, 1), null, -1);
                addRow(19, 1, input, null, -1);
                return build();
            }
            case 20:
                addRow(20, -3, null, -2, -3, selectCommand, backCommand);
                addRow(20, 0, textFor(73, labelNames, 1), null, -1);
                return build();
            case 45:
                addRow(45, -3, null, -2, -1, backLabel, backAction);
                addRow(45, 0, textFor(78, labelNames, 1), null, -1);
                return build();
            case 47:
                addRow(47, -2, textFor(93, labelNames, 1), -2, 5, buttonB, backCommand);
                // Five rows, texts 94 to 98 inclusive.
                for (int index = 94; index <= 98; index++) {
                    addRow(47, 0, textFor(index, labelNames, 1), null, -1);
                }
                return build();
            case 48: {
                // Labels run from text 81 to 90 as base is incremented before use; index 6 is
                // skipped but base still advances, so text 87 is never shown.
                int base = 80;
                addRow(48, -8, textFor(80, labelNames, 1), -1, 5, changeCommand, backCommand);
                for (int index = 0; index <= 9; index++) {
                    base++;
                    // row 6 has no entry
                    if (index != 6) {
                        char[] label = textFor(base, labelNames, 1);
                        // Each row's on/off text comes from the award flag at actionCodes[index]:
                        // a set flag shows text 29, a clear one text 30. awardFlags must be long
                        // enough for index 17.
                        final int key = !awardFlags[actionCodes[index]] ? 30 : 29;
                        char[] select = textFor(key, helpText, 0);
                        addRow(48, index, new char[][] {label, select}, null, -1);
                    }
                }
                return build();
            }
            case 49: {
                // prepare() is called a second time here; it has already run at the top of the
                // method.
                prepare();
                int titleIndex;
                if (completed) {
                    // Title 43 or 41 when completed, depending on envIndex being at least 18;
                    // otherwise title 42.
                    titleIndex = super.envIndex >= 18 ? 43 : 41;
                } else {
                    titleIndex = 42;
                }
                addRow(49, -8, textFor(titleIndex, helpText, 0), -2, -1, selectCommand, cancelLabel);
                // Rows start at result 45 when envIndex is 20, skipping the first; resultValues is
                // indexed from 0 for text 44.
                int first = super.envIndex != 20 ? 44 : 45;
                Board old = items2[0];
                int filled = old.filled;
                int total = old.total;
                // Rows up to 48 appear only outside demo mode when items2[0] is partly filled
                // (filled > 0 and filled != total); otherwise they stop at 47. items2[0] must be
                // non-null.
                final int last = !super.demoMode && filled > 0 && filled != total ? 48 : 47;
                for (; first <= last; first++) {
                    addRow(49, 0, new char[][] {textFor(first, helpText, 0), super.resultValues[first - 44]},
                            null, -1);
                }
                return build();
            }
            default:
                if (isCustom()) {
                    switch (arg) {
                        case 22: {
                            // While no request is pending (-1) the right soft key is hidden;
                            // otherwise it carries cancelCommand.
                            final int rightSize = pendingRequest == -1 ? -3 : -1;
                            final Object rightCommand = pendingRequest == -1 ? null : cancelCommand;
                            addRow(22, -3, null, -3, rightSize, null, rightCommand);
                            addRow(22, 0, textFor(58, helpText, 0), null, -1);
                            Board board = build();
                            // Height 60000 is far taller than any other screen here.
                            board.setHeight(60000);
                            return board;
                        }
                        case 23:
                            addRow(23, -3, textFor(121, labelNames, 1), -1, -3, buttonB, null);
                            addRow(23, 0, getDetail(), null, -1);
                            return build();
                        case 24:
                            addRow(24, -2, textFor(120, labelNames, 1), -1, -3, selectCommand, backCommand);
                            if (!getCode().equals("SPR") && !getCode().equals("NXT")) {
                                if (getCode().equals("CNG")) {
                                    addRow(24, 0, textFor(-1, labelNames, 1), null, -1);
                                } else {
                                    addRow(24, 0, textFor(124, labelNames, 1), null, -1);
                                }
                            } else {
                                addRow(24, 0, textFor(100, labelNames, 1), null, -1);
                            }
                            addRow(24, 1, textFor(122, labelNames, 1), null, -1);
                            return build();
                        case 25: {
                            // For codes other than CNG, SPR and NXT, screen 25 shows a single
                            // input field with delay 0; those three codes get the two-field layout
                            // below.
                            if (!getCode().equals("CNG") && !getCode().equals("SPR")
                                    && !getCode().equals("NXT")) {
                                char[] input = inputText;
                                if (isEditing()) {
                                    char[] edited = new char[input.length + 1];
                                    final int loc = input.length;
                                    System.arraycopy(input, 0, edited, 0, input.length);
                                    input = edited;
                                    edited[loc] = underscoreOn ? '_' : ' ';
                                }
                                char[] title = textFor(101, labelNames, 1);
                                final Object leftCommand = inputText.length == 0 ? null : selectCommand;
                                final Object rightCommand = inputText.length != 0 ? altLabel : backCommand;
                                addRow(25, -5, title, -1, -1, leftCommand, rightCommand);
                                addRow(25, 1, textFor(102, labelNames, 1), null, -1);
                                addRow(25, 2, input, null, -1);
                                Board board = build();
                                board.setDelay(0);
                                return board;
                            }
                            char[] text = inputText;
                            char[] input;
                            if (isEditing()) {
                                input = new char[text.length + 1];
                                final int loc = text.length;
                                System.arraycopy(text, 0, input, 0, text.length);
                                input[loc] = underscoreOn ? '_' : ' ';
                            } else {
                                input = text;
                            }
                            char[] second = secondText;
                            char[] title = textFor(101, labelNames, 1);
                            final Object leftCommand = inputText.length == 0 ? null : selectCommand;
                            final Object rightCommand = inputText.length != 0 ? altLabel : backCommand;
                            addRow(25, -5, title, -1, -1, leftCommand, rightCommand);
                            addRow(25, 1, textFor(102, labelNames, 1), null, -1);
                            // Empty fields get a fresh zero-length array so every row index from 1
                            // to 4 is always present.
                            if (input.length == 0) {
                                addRow(25, 2, new char[0], null, -1);
                            } else {
                                addRow(25, 2, input, null, -1);
                            }
                            addRow(25, 3, textFor(103, labelNames, 1), null, -1);
                            if (second.length == 0) {
                                addRow(25, 4, new char[0], null, -1);
                            } else {
                                addRow(25, 4, second, null, -1);
                            }
                            return build();
                        }
                        case 26: {
                            if (!getCode().equals("CNG") && !getCode().equals("SPR")
                                    && !getCode().equals("NXT")) {
                                // Screen 26 exists only for CNG, SPR and NXT; other codes fall
                                // through to the current menu.
                                break;
                            }
                            char[] text = secondText;
                            char[] second = new char[text.length + 1];
                            System.arraycopy(text, 0, second, 0, text.length);
                            // The second field always gets a trailing '_', so it is never empty
                            // and the empty branch below never runs.
                            second[second.length - 1] = '_';
                            char[] input = inputText;
                            char[] title = textFor(101, labelNames, 1);
                            // Soft keys follow secondText here, not inputText, since the second
                            // field is the one being edited.
                            final Object leftCommand = secondText.length == 0 ? null : buttonB;
                            final Object rightCommand = secondText.length != 0 ? altLabel : backCommand;
                            addRow(26, -6, title, -1, -1, leftCommand, rightCommand);
                            addRow(26, 1, textFor(102, labelNames, 1), null, -1);
                            if (input.length == 0) {
                                addRow(26, 2, new char[0], null, -1);
                            } else {
                                addRow(26, 2, input, null, -1);
                            }
                            addRow(26, 3, textFor(103, labelNames, 1), null, -1);
                            if (second.length == 0) {
                                addRow(26, 4, new char[0], null, -1);
                            } else {
                                addRow(26, 4, second, null, -1);
                            }
                            Board board = build();
                            // Delay 3 here, against 0 for the single-field version of screen 25.
                            board.setDelay(3);
                            return board;
                        }
                        case 27: {
                            char[] status = getStatusText();
                            int next = 25;
                            // A status code from -39 to 0 replaces the status text with a
                            // code-specific one and gives the row target -1; other codes keep
                            // getStatusText() and target screen 25.
                            if (getStatusCode() <= 0 && getStatusCode() > -40) {
                                next = -1;
                                if (!getCode().equals("SPR") && !getCode().equals("NXT")) {
                                    if (getCode().equals("CNG")) {
                                        status = textFor(-1, labelNames, 1);
                                    } else {
                                        status = textFor(125, labelNames, 1);
                                    }
                                } else {
                                    status = textFor(104, labelNames, 1);
                                }
                            }
                            addRow(27, -3, null, -2, -3, selectCommand, null);
                            addRow(27, 0, status, null, next);
                            return build();
                        }
                        case 28:
                            addRow(28, -3, null, -2, -3, selectCommand, null);
                            if (!getCode().equals("SPR") && !getCode().equals("NXT")) {
                                if (!getCode().equals("CNG")) {
                                    // For codes other than SPR, NXT, CNG and IPC no body row is
                                    // added, so the screen has only its soft-key row.
                                    if (getCode().equals("IPC")) {
                                        addRow(28, 0, textFor(126, labelNames, 1), null, -1);
                                    }
                                } else {
                                    addRow(28, 0, textFor(-1, labelNames, 1), null, -1);
                                }
                            } else {
                                addRow(28, 0, textFor(-1, labelNames, 1), null, -1);
                            }
                            return build();
                        case 29:
                            addRow(29, -3, null, -2, -3, selectCommand, backCommand);
                            addRow(29, 0, getStatusText(), null, -1);
                            return build();
                        case 30:
                            if (!getCode().equals("IPC")) {
                                if (!getCode().equals("SPR") && !getCode().equals("NXT")) {
                                    addRow(30, -2, textFor(116, labelNames, 1), -2, 35, buttonB, backCommand);
                                    addRow(30, 0, textFor(-1, labelNames, 1), null, -1);
                                    addRow(30, 1, textFor(-1, labelNames, 1), null, -1);
                                    addRow(30, 2, textFor(-1, labelNames, 1), null, -1);
                                    addRow(30, 3, textFor(-1, labelNames, 1), null, -1);
                                    addRow(30, 4, textFor(-1, labelNames, 1), null, -1);
                                    addRow(30, 5, textFor(-1, labelNames, 1), null, -1);
                                    addRow(30, 6, textFor(-1, labelNames, 1), null, -1);
                                    addRow(30, 7, textFor(-1, labelNames, 1), null, -1);
                                    addRow(30, 8, textFor(-1, labelNames, 1), null, -1);
                                    addRow(30, 9, textFor(-1, labelNames, 1), null, -1);
                                } else {
                                    addRow(30, -2, textFor(116, labelNames, 1), -2, 35, buttonB, backCommand);
                                    addRow(30, 0, textFor(132, labelNames, 1), null, -1);
                                    addRow(30, 1, textFor(133, labelNames, 1), null, -1);
                                    addRow(30, 2, textFor(134, labelNames, 1), null, -1);
                                    addRow(30, 3, textFor(135, labelNames, 1), null, -1);
                                    addRow(30, 4, textFor(136, labelNames, 1), null, -1);
                                    addRow(30, 5, textFor(137, labelNames, 1), null, -1);
                                    addRow(30, 6, textFor(138, labelNames, 1), null, -1);
                                    addRow(30, 7, textFor(139, labelNames, 1), null, -1);
                                    addRow(30, 8, textFor(140, labelNames, 1), null, -1);
                                    addRow(30, 9, textFor(141, labelNames, 1), null, -1);
                                }
                            } else {
                                addRow(30, -2, textFor(116, labelNames, 1), -2, 35, buttonB, backCommand);
                                // IPC lists only rows 5 to 9 (texts 127 to 131); SPR and NXT list
                                // rows 0 to 9 with texts 132 to 141.
                                addRow(30, 5, textFor(127, labelNames, 1), null, -1);
                                addRow(30, 6, textFor(128, labelNames, 1), null, -1);
                                addRow(30, 7, textFor(129, labelNames, 1), null, -1);
                                addRow(30, 8, textFor(130, labelNames, 1), null, -1);
                                addRow(30, 9, textFor(131, labelNames, 1), null, -1);
                            }
                            result = build();
                            // Only CNG sets a delay; case 30 breaks and returns result rather than
                            // returning directly.
                            if (getCode().equals("CNG")) {
                                result.setDelay(5);
                            }
                            break;
                        case 31: {
                            // The text index follows the row numbering of screen 30: IPC maps
                            // option 5 to text 127, SPR and NXT map option 0 to 132, and other
                            // codes use option - 1.
                            final int option = selectedOption;
                            char[][] content = new char[1][];
                            int index;
                            if (!getCode().equals("SPR") && !getCode().equals("NXT")) {
                                if (getCode().equals("IPC")) {
                                    index = 127 + (option - 5);
                                } else {
                                    index = option - 1;
                                }
                            } else {
                                index = option + 132;
                            }
                            content[0] = textFor(index, labelNames, 1);
                            addRow(31, -3, null, -2, 30, contextObj, backCommand);
                            addRow(31, 0, textFor(117, labelNames, 1), content, -1);
                            return build();
                        }
                        case 32:
                            addRow(32, -3, null, -2, -3, contextObj, backCommand);
                            addRow(32, 0, textFor(118, labelNames, 1), null, -1);
                            return build();
                        case 33:
                            addRow(33, -3, null, -2, -3, selectCommand, backCommand);
                            addRow(33, 0, textFor(113, labelNames, 1), null, -1);
                            return build();
                        case 34:
                            addRow(34, -9, textFor(112, labelNames, 1), -1, 35, changeCommand, backCommand);
                            // With no history entries a single row with text 119 is shown;
                            // otherwise rows are numbered from 1, one per entry.
                            if (getHistory().count != 0) {
                                final int entries = getHistory().count;
                                for (int index = 0; index < entries; index++) {
                                    addRow(34, index + 1,
                                            historyRow(index + 1, getHistory().names[index].toCharArray(),
                                                    getHistory().values[index]),
                                            null, -1);
                                }
                            } else {
                                addRow(34, 0, textFor(119, labelNames, 1), null, -1);
                            }
                            // summaryLines is rebuilt on every build of screen 34, wrapped to
                            // width 128; a zero total uses text 143 with no values.
                            if (getHistory().total != 0) {
                                char[][] values = {new StringBuffer().append("").append(getHistory().total).toString()
                                        .toCharArray()};
                                summaryLines = FuncCanvas.wrapText(infoBoard, textFor(142, labelNames, 1), 128, values);
                            } else {
                                summaryLines = FuncCanvas.wrapText(infoBoard, textFor(143, labelNames, 1), 128, null);
                            }
                            return build();
                        case 35:
                            if (!getCode().equals("SPR") && !getCode().equals("NXT")) {
                                if (getCode().equals("CNG")) {
                                    addRow(35, -2, textFor(-1, labelNames, 1), -2, 5, buttonB, backCommand);
                                } else {
                                    addRow(35, -2, textFor(123, labelNames, 1), -2, 5, buttonB, backCommand);
                                }
                            } else {
                                addRow(35, -2, textFor(105, labelNames, 1), -2, 5, buttonB, backCommand);
                            }
                            addRow(35, 0, textFor(106, labelNames, 1), null, -1);
                            addRow(35, 1, textFor(110, labelNames, 1), null, -1);
                            // Row 3 is added only for CNG, SPR and NXT, with text 107 for CNG and
                            // 108 for the other two; row 2 is added only for SPR, after row 3.
                            if (!getCode().equals("SPR") && !getCode().equals("NXT")) {
                                if (getCode().equals("CNG")) {
                                    addRow(35, 3, textFor(107, labelNames, 1), null, -1);
                                }
                            } else {
                                addRow(35, 3, textFor(108, labelNames, 1), null, -1);
                                if (getCode().equals("SPR")) {
                                    addRow(35, 2, textFor(111, labelNames, 1), null, -1);
                                }
                            }
                            return build();
                        case 36:
                            if (!getCode().equals("SPR") && !getCode().equals("NXT")
                                    && !getCode().equals("CNG")) {
                                break;
                            }
                            addRow(36, -3, null, -3, 35, null, backCommand);
                            // The header row uses screen 36 but the body row is added with 37.
                            addRow(37, 0, textFor(109, labelNames, 1), null, -1);
                            return build();
                        case 37: {
                            if (!getCode().equals("SPR") && !getCode().equals("NXT")
                                    && !getCode().equals("CNG")) {
                                break;
                            }
                            addRow(37, -3, textFor(108, labelNames, 1), -3, 35, null, backCommand);
                            StringBuffer buffer = new StringBuffer();
                            buffer.insert(0, textFor(114, labelNames, 1));
                            buffer.append("\n\n");
                            // Operators are joined with a space before the first and a comma
                            // before each later one, e.g. two entries A and B give " A,B".
                            for (int index = 0; index < FuncCanvas.operatorList.size(); index++) {
                                String name = (String) FuncCanvas.operatorList.elementAt(index);
                                if (index == 0) {
                                    buffer.append(' ');
                                } else {
                                    buffer.append(',');
                                }
                                buffer.append(name);
                            }
                            char[] text = new char[buffer.length()];
                            buffer.getChars(0, buffer.length(), text, 0);
                            addRow(37, 0, text, null, -1);
                            return build();
                        }
                        case 38:
                            if (!getCode().equals("SPR") && !getCode().equals("NXT")
                                    && !getCode().equals("CNG")) {
                                break;
                            }
                            addRow(38, -3, null, -3, 35, null, backCommand);
                            addRow(38, 0, textFor(115, labelNames, 1), null, -1);
                            return build();
                        case 42:
                            addRow(42, -3, null, -1, -1, backLabel, backAction);
                            if (!getCode().equals("CNG")) {
                                addRow(42, 0, textFor(59, helpText, 0), null, -1);
                            } else {
                                addRow(42, 0, textFor(144, helpText, 0), null, -1);
                            }
                            return build();
                        case 43:
                            addRow(43, -3, null, -2, -3, selectCommand, null);
                            addRow(43, 0, textFor(56, helpText, 0), null, -1);
                            return build();
                        case 44:
                            addRow(44, -3, null, -2, -3, selectCommand, null);
                            // getStatusText() is called twice; the fallback text 57 is used only
                            // when it returns null.
                            if (getStatusText() != null) {
                                addRow(44, 0, getStatusText(), null, -1);
                            } else {
                                addRow(44, 0, textFor(57, helpText, 0), null, -1);
                            }
                            return build();
                        default:
                            break;
                    }
                }
                break;
        }
        return result;
    }
}
