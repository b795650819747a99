/**
 * One on-screen sprite of the menu screens: an arrow, a panel or a level slot.
 */
public class Sprite {
    public int type;
    public int id;
    public int index;
    public int attr;
    public int anchor;
    public int x;
    public int y;
    public int width;
    public int height;
    public String text;
    public int flags;
    public boolean selected;
    public boolean pinned;
    public int[] shape;
    public int baseX;
    public int baseY;
    public int[] eventTicks;
    public int event;
    public int eventTick;
    public boolean active;
    public boolean visible;
    public boolean enabled;
    public int order;
    public boolean screenFixed;
}
