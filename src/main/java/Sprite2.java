/**
 * Element of the second sprite list; the game allocates the array only.
 */
final class Sprite2 {
}
