/**
 * One of the ten falling backdrop items.
 */
public class Channel {
    public int x;
    public int y;
    public int speed;
    public int targetSpeed;
    public int imageId;
    public int halfWidth;
    public int halfHeight;
}
