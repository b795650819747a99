/**
 * One board unit: a cell of the 56-cell board or of the 7-unit incoming row.
 */
public class Unit {
    public int kind;
    public boolean selectable;
    public int state;
    public int stateTick;
    public int timer;
    public int timerTick;
    public int pendingState;
    public int pendingDelay;
    public int pendingTick;
    public int iconCode;
    public int iconIntensity;
    public int nextState;
    public int frame;
    public int moveStep;
    public int amplitude;
    public int offsetX;
    public int offsetY;
    public int shiftX;
    public int shiftY;
}
