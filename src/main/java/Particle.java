/**
 * One particle of an emitter; positions are 22.10 fixed point.
 */
public class Particle {
    public int x;
    public int y;
    public int vx;
    public int vy;
    public int frame;
    public int kind;
    public int life;
}
