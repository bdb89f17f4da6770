public interface Portraits {
    char[][] fighterNames = {{'R', 'Y', 'U'}, {'C', 'H', 'U', 'N', '-', 'L', 'I'}, {'C', 'H', 'A', 'R', 'L', 'I', 'E'}, {'K', 'E', 'N'}, {'S', 'A', 'G', 'A', 'T'}, {'A', 'K', 'U', 'M', 'A'}};
    byte[] fighterOrder = {10, 4, 2, 5, 0, 3, 1, 6, 7, 8, 9, 11, 12};
    boolean resourcesReady = listResources();

    // Builds the resource path list; the list itself is not kept.
    static boolean listResources() {
        String[] resourceNames = {"logo", "title", "select", "versus", "taunt", "ryu/ryu", "ken/ken", "ehonda/ehonda", "chunli/chunli", "blanka/blanka", "zangief/zangief", "guile/guile", "dhalsim/dhalsim", "balrog/balrog", "vega/vega", "sagat/sagat", "bison/bison", "cammy/cammy", "thawk/thawk", "long/long", "dj/dj", "bonus"};
        return true;
    }
}
