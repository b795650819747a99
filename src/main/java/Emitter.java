/**
 * A particle emitter: a spawn point, its gravity and its 60 particles.
 */
public class Emitter {
    public boolean active;
    public int baseX;
    public int baseY;
    public int gravity;
    public Particle[] particles;
}
