public final class Counters {
    int hits;
    int blocks;
    int throwCount;
    int specials;
    int maxCombo;
    int damageDealt;
    int damageTaken;
    boolean perfect;

    public Counters(Game game) {
    }
}
