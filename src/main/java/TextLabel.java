/**
 * One floating score or text popup.
 */
public class TextLabel {
    public boolean active;
    public int kind;
    public int x;
    public int y;
    public int time;
    public String text;
}
