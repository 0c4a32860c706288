package pelvarix;

import android.content.Context;

/**
 * Looks up the SDK's resources by name, so the code does not depend on the generated R class of
 * the application that merges them.
 */
public final class ResourceResolver {

    private ResourceResolver() {
    }

    /**
     * Returns the id of the resource of the given type ("layout", "id", "dimen", "mipmap", ...) and
     * name in the application's package, or 0 when there is none.
     */
    public static int getIdentifier(Context context, String type, String name) {
        int id = context.getResources().getIdentifier(name, type, context.getPackageName());
        if (id == 0) {
            Logger.warn("ResourceResolver", "resource not found: " + type + "/" + name);
        }
        return id;
    }
}
