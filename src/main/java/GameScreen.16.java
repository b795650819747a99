/*
 * Runs a card board of 7 columns and 8 rows on a MIDP game canvas, with all game state held in
 * static fields that every method shares. Cells are indexed row by row (index = row * 7 + column),
 * and the cursor stores the same position as col and cursorPage. initBoard allocates the cells,
 * column units and channels and loads lookup tables once. releaseBoard drops them again, so board
 * methods need initBoard to have run first. dealCards fills the column units, compactColumns packs
 * each column's cards and swaps cell objects to match, and saveHighScore records a final score
 * into one of five tables.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static int[] intBuffer;
    private static int tickCount;
    private static int frameTime;
    private static boolean running;
    private static byte[] pngEndChunk = "IEND".getBytes();
    private static byte[] pngDataChunk = "IDAT".getBytes();
    private static byte[] resourceData = new byte[310874];
    private static int resourceOffset;
    /**
     * The arguments are MIDP's Font constants FACE_PROPORTIONAL, STYLE_BOLD and SIZE_LARGE.
     */
    private static Font boldFont = Font.getFont(64, 1, 16);
    private static int activeScreen = -1;
    private static int screenTimer;
    private static int keyCode;
    private static int keyRepeat;
    private static int touchX;
    private static int touchY;
    private static int clock;
    private static int menuCursor;
    private static int menuTop;
    private static byte[] settingsBytes;
    private static short[] stateFlags;
    private static int textLines;
    private static String[] stringTable = new String[194];
    private static int loadProgress = 0;
    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream saveStream;
    private static boolean inLoop;
    private static boolean exitRequested;
    private static boolean soundEnabled;
    private static int stateTimer;
    private static int scoreValue;
    private static int moveCount;
    private static int comboCount;
    private static int particleCount;
    private static int[] particleData;
    private static int levelTimer;
    private static int menuDirection;
    private static int[] fallbackIds;
    private static int hintTimer;
    private static int hintCell;
    private static int shakeTimer;
    private static int shakeOffset;
    private static int flashTimer;
    private static int fadeLevel;
    private static int bannerTimer;
    private static byte[] levelData;
    private static int[] pathStarts;
    private static int[] pathTable;
    private static int[] curveTable;
    private static int pathIndex;
    private static boolean canFinish;
    private static int pathStep;
    private static int[] cardOffsets;
    private static int[] cardSuits;
    /**
     * Holds 56 board cells, seven per row, addressed as row * 7 + column.
     */
    private static Unit[] cells;
    private static Unit[] columns;
    private static int batchNo;
    private static boolean dirtyPosition;
    private static boolean hasBonus;
    private static int themeIndex;
    private static int bonusSlot;
    private static int modeIndex;
    private static int bonusLevel;
    private static int[] dealPool;
    private static int[] colPool;
    private static int[] cellCounts;
    private static boolean autoMove;
    private static int[] actionQueue2;
    private static int movableCount;
    private static boolean animating;
    private static boolean flipToggle;
    private static boolean bossDefeated;
    private static int focusCard;
    /**
     * Holds, for each cell index, the destination index that compactColumns computed; skipped
     * cells are left at 0.
     */
    private static int[] targetSlots;
    private static int[] bestScores;
    private static short[] tileFlags;
    private static int menuState;
    private static boolean introShown;
    private static boolean confirmPending;
    private static Channel[] channels;
    private static int[] iconOne;
    private static int[] iconTwo;
    private static int[] iconThree;
    private static int[] iconFour;
    private static int[] gridData;
    private static int[] cardOrder;
    private static int cursorCard;
    private static int[] columnSlots;
    private static int col;
    private static int cursorPage;
    private static int dragStart;
    private static int dragDelta;
    private static int[] slideTable;
    private static Random rng;
    private static int boardSize;
    private static boolean inputLocked;
    private static boolean needsReset;
    
    // --- 高分記録 ---

    private static void saveHighScore(boolean isWon)
    {
        // The score is computeBonusLevel() in bonus games and batchNo otherwise.
        int scorePoints = hasBonus ? computeBonusLevel() : batchNo;
        int scoreType;
        // Modes 1 to 4 map to tables 0 to 3, and any other mode shares table 0; bonus play
        // overrides this with table 4 below.
        switch (modeIndex)
        {
        case 1: scoreType = 0; break;
        case 2: scoreType = 1; break;
        case 3: scoreType = 2; break;
        case 4: scoreType = 3; break;
        default: scoreType = 0; break;
        }
        if (hasBonus) scoreType = 4;
        int totalScore = scorePoints;
        // The table is reloaded when menuDirection differs from the type or nothing is loaded yet,
        // and the loop below reads ten entries from it.
        if (menuDirection != scoreType || fallbackIds == null)
            loadScores(scoreType);
        int rank = -1;
        // Rank is the first entry strictly below the score, so ties do not place: against 800,
        // 500, 300 a score of 500 gets rank 2.
        for (int i = 0; i < 10; i++)
        {
            if (totalScore > fallbackIds[i]) { rank = i; break; }
        }
        if (rank > -1)
        {
            String playerName = readName();
            // confirmPending is true only while the name dialog is open.
            confirmPending = true;
            String result = runModalDialog(stringTable[144], playerName, 138, 8);
            confirmPending = false;
            if (result.equals("")) result = readName();
            playerName = result;
            try
            {
                // The chosen name is written with writeUTF, which puts a two-byte length before
                // modified UTF-8, and saved under the key "defaultname".
                saveBuffer = new ByteArrayOutputStream();
                saveStream = new DataOutputStream(saveBuffer);
                saveStream.writeUTF(playerName);
                byte[] nameBytes = saveBuffer.toByteArray();
                saveBuffer = null; saveStream = null;
                saveScoreData("defaultname", nameBytes);
            }
            catch (Exception e) {}
            insertScore(scoreType, result, totalScore, 0, 0, null);
        }
    }

    
    // --- 盤面判定 ---

    // すべてのセルの種別が 31・101・1 のいずれかなら true
    private static boolean isGameWon()
    {
        // An empty cells array counts as won, because the loop never runs.
        int length = cells.length;
        for (int i = 0; i < length; i++)
        {
            if (cells[i].kind != 31 && cells[i].kind != 101 && cells[i].kind != 1)
                return false;
        }
        return true;
    }

    
    // 7列それぞれのユニットに新しいカードを設定する
    private static void dealCards()
    {
        int i;
        for (i = 0; i < 7; i++)
        {
            // ランダムにカードを選択
            int cardID = pickRandom(dealPool);
            int isSelected = 0;
            // The second pool is tried only when colPool and cellCounts are both non-empty;
            // nextRandom is never negative, so % 10 == 0 gives a one-in-ten chance.
            if(colPool.length > 0 && cellCounts.length > 0)
            {
                if(nextRandom() % 10 == 0)
                {
                    isSelected = 1;// 約10回に1回は別のプールから選ぶ
                }
            }
            int suit;
            if (isSelected != 0)
            {
                cardID = pickRandom(colPool);
                suit = 101;
            }
            else
            {
                suit = 33;
            }
            
            // Mode 3 folds ids 104 to 107 onto 101, 102, 103 and 103, and leaves every other id as
            // it is.
            if (modeIndex == 3)
            {
              
                if (cardID == 104)
                {
                    cardID = 101;
                }
                else if (cardID == 105)
                {
                    cardID = 102;
                }
                else if (cardID == 106)
                {
                    cardID = 103;
                }
                 else if (cardID == 107)
                {
                    cardID = 103;
                }
            }
            
            // Every column unit gets the current clock as its start time.
            initUnit(columns[i], cardID, suit, clock, 0);
        }
    }
    
    // 各列のカードを並べ替え、メッセージを表示する
    private static void compactColumns() 
    {
    	// The call flips flipToggle, choosing the mute or the level-4 volume call from its old
    	// value; the message at the end then shows string 188 when the toggle is now true.
    	if(flipToggle)
    	{
    		flipToggle = !flipToggle;
    		applyMuteVolume(4);
    	}
    	else
    	{
    		applyVolumeLevel(4);
    		flipToggle = true;
    	}
    	
	    int	currentColumn = 0;
	    int 	offset = 0;
	    int currentOffset = 0;
	    
	    // 各Unitに対してターゲットデータを初期化
	    for (int i = 0; i < 56; i++)
	    {
	        targetSlots[i] = 0;
	    }
	    // 全列をチェック
	    for (int col = 0; col < 7; col++)
	    {
	        // Each column is scanned top to bottom. Kind 5 is ignored and kind 1 only raises
	        // offset. Any other cell keeps its original kind unless it is already 4, is set to
	        // state 4, has its value moved by -(offset * 29) and gets target row 7 -
	        // currentOffset. Example for column 2 with row 0 of kind 1 and cards in rows 1 and 2:
	        // row 1 gets target 51, row 2 gets target 44, and both get -29.
	        offset = 0;
	        currentOffset = 0;
	        for (int row = 0; row < 8; row++)
	        {
	        	currentColumn = col + row * 7;
	            // 種別 5 のセルはスキップ
	            if (cells[currentColumn].kind == 5)
	                continue;
	            // 種別 1 のセルは数えてスキップ
	            if (cells[currentColumn].kind == 1)
	            {
	                offset++;
	                continue;
	            }	          
	            if (cells[currentColumn].kind != 4)
	                cells[currentColumn].savedKind = cells[currentColumn].kind;// 元の種別を保存しておく
	            setUnitState(currentColumn, 4);            
	            addUnitValue(currentColumn, -(offset * 28 + offset));// 位置を調整
	            targetSlots[currentColumn] = (7 - currentOffset) * 7 + col;// 移動先を記録
	            currentOffset++;     
	        }
	    }
	                // The second pass swaps each cell object with the object at its target. Queue
	                // entries and cursorCard that name either index are exchanged so they keep
	                // following the moved objects, and the target is then marked as mapping to
	                // itself.
	                for (int col = 0; col < 7; col++)
                    {
                        for (int row = 0; row < 8; row++)
                        {
                            int idx = row * 7 + col;
                            if (cells[idx].kind == 5) continue;
                            if (cells[idx].kind == 1) continue;
                            
                            if (idx != targetSlots[idx])
                            {
                                // ターゲット先のデータと現在地データを入れ替え
                                Unit temp = cells[targetSlots[idx]];
                                cells[targetSlots[idx]] = cells[idx];
                                cells[idx] = temp;
                                
                                // 1. 移動キューの更新
                                for (int k = 0; k < movableCount; k++)
                                {
                                    if (actionQueue2[k] == idx) actionQueue2[k] = targetSlots[idx];
                                    else if (actionQueue2[k] == targetSlots[idx]) actionQueue2[k] = idx;
                                }

                                // 2. カーソル位置の更新（入れ替わったカードを指し続けるようにする）
                                if (cursorCard == idx)
                                {
                                    cursorCard = targetSlots[idx];
                                }
                                else if (cursorCard == targetSlots[idx])
                                {
                                    cursorCard = idx;
                                }

                                // 移動先を確定済みとして記録
                                targetSlots[targetSlots[idx]] = targetSlots[idx];
                            }
                        }
                    }
	    
	    // offset holds the kind-1 count of column 6, the last column scanned; with cursorPage 5
	    // and offset 2 the new page is 7 - (5 - 2) = 4.
	    if (settingsBytes[4] == 1)
	    {
	        cursorPage = 7 - (cursorPage - offset);
	    }
        String msg = flipToggle ? stringTable[188] : stringTable[189];
        showTextBox(msg, 3, 120, 160);
		
    }

    // --- スライドアニメーション ---

    private static void updateSlide()
    {
        // frame counts the clock ticks since dragStart. For example, a step of 0x0300 gives steps
        // 3 and dragDelta 18. A step of 0 sets dragStart to the clock again, so the next frame
        // counts from zero.
        int frame = clock - dragStart;
        int step = findSlideStep(frame, slideTable);
        int steps = step >> 8;
        dragDelta = 6 * steps;
        if (step == 0)
            dragStart = clock;
    }

    // --- カーソル・入力処理 ---

    private static void resetCursor()
    {
        // Column 3 is the middle of the seven columns, on row 0.
        col = 3;
        cursorPage = 0;
    }

    private static void setCursorIndex(int idx)
    {
        // Splits a cell index into column and row; for example, 38 gives col 3 and cursorPage 5.
        col = idx % 7;
        cursorPage = idx / 7;
    }

    private static void moveCursorLeft()
    {
        int idx = cursorPage * 7 + col;
        // findNextCell receives the row-major index and a direction code, and its result is split
        // back into col and cursorPage.
        int next = findNextCell(idx, 3);
        col = next % 7;
        cursorPage = next / 7;
    }

    private static void moveCursorRight()
    {
        int idx = cursorPage * 7 + col;
        int next = findNextCell(idx, 4);
        col = next % 7;
        cursorPage = next / 7;
    }

    private static void jumpToFreePile()
    {
        int cur = cursorPage * 7 + col;
        // Acts only when the board is not empty and the cursor sits on a cell of kind 1.
        if (isBoardEmpty() || cells[cur].kind != 1)
            return;
        
        // Searches from the cursor row down to row 7.
        int rows = 8 - cursorPage;
        int found = -1;
        int r;
        for (r = 0; r < rows; r++)
        {
            int c;
            // Each row is tried leftward from the cursor column to 0, then rightward from col + 1
            // to 6, and the first hit wins, so a nearer row always beats a sideways distance. With
            // the cursor at row 2, column 3, the order is (2,3), (2,2), (2,1), (2,0), (2,4),
            // (2,5), (2,6), then row 3.
            for (c = col; c >= 0; c--)
            {
                int cand = (cursorPage + r) * 7 + c;
                found = findFreeNeighbor(cand);
                if (found != -1)
                {
                    break;
                }
            }

            if (found != -1)
                break;

            for (c = col + 1; c < 7; c++)
            {
                int cand = (cursorPage + r) * 7 + c;
                found = findFreeNeighbor(cand);
                if (found != -1)
                {
                    break;
                }
            }

            if (found != -1)
                break;
        }

        // When nothing is found the cursor stays where it is.
        if (found != -1)
        {
            col = found % 7;
            cursorPage = found / 7;
        }
    }

    // --- 乱数生成 ---

    private static int nextRandom()
    {
        if (rng == null)
            rng = new Random();
        // Masking off the sign bit keeps the result in 0 to 2^31-1, so callers using % get
        // non-negative remainders.
        return rng.nextInt() & 0x7FFFFFFF;
    }

    private static void startVariantGame(int theme, int index)
    {
        clearBoardState();
        menuState = 1;
        // gridData is loaded once and kept; modeIndex and bonusLevel are then read from it by
        // theme and index.
        if(gridData == null) gridData = loadIntTable(0, 106, 384, (int[])null);
        modeIndex = getGridType(theme,index);
        bonusLevel = getGridValue(theme,index);
        dirtyPosition = true;
        hasBonus = true;
        themeIndex = theme;
        bonusSlot = index;   
        exitRequested = true;        
    }
    private static void startLevelGame(int type, int level)
    {
        clearBoardState();
        resetBoardLayout(type);
    	dirtyPosition = true;
      	hasBonus = false;
        modeIndex = type;
        bonusLevel = level + 1;
        // Starting at the first level clears bestScores[type + 18].
        if(bonusLevel == 1)
        {
        	bestScores[type + 18] = 0;
        }
        // Both start methods set exitRequested last, after the mode fields are in place.
        exitRequested = true;
    }
    

    private static void initBoard()
    {
        setBoardMode(4);
        // The icon tables are loaded only when null and are kept across boards.
        if(iconOne == null) iconOne = loadIntTable(0, 490, 384, (int[])null);
        if(iconTwo == null) iconTwo = loadIntTable(0, 874, 384, (int[])null);
        if(iconThree == null) iconThree = loadIntTable(0, 1258, 384, (int[])null);
        if(iconFour == null) iconFour = loadIntTable(0, 1642, 384, (int[])null);
        
        bossDefeated = false;
        int x, y;
        cardOffsets = new int[56];
        cardSuits = new int[56];
        // Stores each cell's centre: x = column * boardSize + boardSize / 2 and y = row *
        // boardSize + boardSize / 2. With boardSize 28, cell 9 (column 2, row 1) gets x 70 and y
        // 42.
        for (int i = 0; i < 56; i++)
        {
            cardOffsets[i] = x = i % 7 * boardSize + (boardSize >> 1) + 0;
            cardSuits[i] = y = i / 7 * boardSize + (boardSize >> 1) + 0;
        }
        loadFrameSet(3);
        setColorMode(1);
        setIconSet(3);
        cardOrder = new int[56];
        // Bonus play loads frame set 4 + themeIndex, while modes 1 to 3 load sets 10 to 12 and
        // other modes load none.
        if (hasBonus)
        {
            loadFrameSet(4 + themeIndex);
        }
        else
        {
            switch (modeIndex)
            {
            case 1:
                loadFrameSet(10);
                break;
            case 2:
                loadFrameSet(11);
                break;
            case 3:
                loadFrameSet(12);
                break;
            default:
                break;
            }
        }
        needsReset = false;
        // Mode 0 becomes 1 only after the frame choice, so mode 0 gets no mode frame set.
        if (modeIndex == 0)
            modeIndex = 1;
        cells = new Unit[56];
        for (int i = 0; i < 56; i++)
        {
            Unit ci = new Unit();
            cells[i] = ci;
        }
        columns = new Unit[7];
        for (int i = 0; i < 7; i++)
        {
            Unit ci = new Unit();
            columns[i] = ci;
        }
        channels = new Channel[10];
        for (int i = 0; i < 10; i++)
        {
            Channel ch = new Channel();
            channels[i] = ch;
        }
        int oldmode = modeIndex;
        modeIndex = oldmode;
        focusCard = -1;
        autoMove = false;
        setGameState(1);
        actionQueue2 = new int[56];
        movableCount = 0;
        // Each -1 in pathTable marks a path start saved in pathStarts, and the previous marker is
        // overwritten with i - prev - 2. For example, [-1,a,b,c,-1,d,e] ends with pathTable[0] = 2
        // and pathTable[4] = 1. The table needs at least one -1, or pathTable[-1] throws, and at
        // most 40 markers.
        if(pathTable == null)
        {
        	pathTable = loadIntTable(0, 2082, 1212, (int[])null);
	        pathStarts = new int[40];
	        int i;
	        int	prev = -1;
	        int idx = 0;
	        // -1 区切りごとに開始位置を記録し、直前の区切りに長さを書き込む
	        for(i = 0; i < pathTable.length;i++)
	        {
	        	if(pathTable[i] == -1)
	        	{
	        		if(prev != -1) pathTable[prev] = i - prev - 2;
	        		pathStarts[idx++] = i;
	        		prev  = i;
	        	}
	        }
	        pathTable[prev] = i - prev - 2;
        }
        if(curveTable == null) curveTable = loadIntTable(0, 2026, 28, (int[])null);
        if(slideTable == null) slideTable = loadIntTable(0, 2054, 28, (int[])null);
        
        columnSlots = new int[7];
        
		initParticles();
		canFinish = false;
        initGridSlots( 7, 1);        
        animating = true; 
        
        // startLevel runs only after every board array and table is allocated; the stateFlags
        // entries are set to 2 after it.
        startLevel(false);        
        stateFlags[1857] = 2;
        stateFlags[1957] = 2;
        inputLocked = false;
        stateFlags[1841] = 2;

    }

    
	private static void releaseBoard()
    {
        // Afterwards cells, columns and channels are null, so board methods must not run until
        // initBoard runs again. The flag entries that initBoard set to 2 return to 0.
        cardOrder = null;
        cardOffsets = null;
        cardSuits = null;
        introShown = false;
        for (int i = 0; i < 56; i++)
            cells[i] = null;
        for (int i = 0; i < 7; i++)
            columns[i] = null;
        for (int i = 0; i < 10; i++)
            channels[i] = null;
        channels = null;
        cells = null;
        columns = null;
        
        stateFlags[1857] = 0;
        stateFlags[1957] = 0;
        releaseBuffers();
        stateFlags[1841] = 0;
    }

    private static boolean advanceTurn2()
    {
        // Locked input returns false and changes nothing.
        if (inputLocked)
        {
            return false;
        }
        // A pending reset restarts the level in state 3 instead of advancing the game state;
        // inLoop is set on every call that is not locked.
        if(needsReset)
        {
        	setGameState(3);
        	initParticles();
        	startLevel(false);
        	needsReset = false;
        }
        else
        {
        	updateGameState();
        }
        inLoop = true;
        return true;
    }
}
