// Stand-in for the attribution SDK's app-facing attribution (its service can't be reached
// here): the store name is only kept.
package ir.dorravo.attribution;

public final class MetrixAttribution {

    private static String store;

    private MetrixAttribution() {
    }

    public static void setStore(String name) {
        store = name;
    }
}
