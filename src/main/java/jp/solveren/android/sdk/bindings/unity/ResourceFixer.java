/*
 * Uses reflection to rewrite every int field of the SDK's generated R classes with the identifier
 * that the host app's resources assign to the same type and name. For example, R.layout.foo is set
 * to getIdentifier("foo", "layout", packageName).
 */
package jp.solveren.android.sdk.bindings.unity;

import android.app.Activity;
import android.content.res.Resources;

import java.lang.reflect.Field;

import jp.solveren.android.sdk.R;
import jp.solveren.android.sdk.common.util.text.Messages;
import jp.solveren.android.sdk.infrastructure.Logger;

public class ResourceFixer {
    
    private static final String tag = ResourceFixer.class.getSimpleName();

    public static void fixResourceIds(Activity context) throws ResourceFixerException {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        // Each nested class of R, such as layout or string, supplies the resource type name used
        // in the lookup.
        for (Class<?> resourceClass : R.class.getDeclaredClasses()) {
            for (Field field : resourceClass.getDeclaredFields()) {
                final String resourceClassSimpleName = resourceClass.getSimpleName();
                final String fieldName = field.getName();
                // Fields that are not plain ints are left as they are, with a warning.
                if (field.getType() != int.class) {
                    Logger.postReleaseWarn(Messages.format("specified field R.%s.%s has type %s.",
                            resourceClassSimpleName,
                            fieldName,
                            field.getType().getSimpleName()));
                    continue;
                }
                int realResourceId = resources.getIdentifier(field.getName(),
                        resourceClassSimpleName, packageName);
                // getIdentifier returns 0 when there is no match; the first missing resource
                // aborts the whole pass, and the fields handled before it stay rewritten.
                if (realResourceId == 0) {
                    final String message = Messages.format("resource R.%s.%s is declared but corresponding resource has not been found.",
                            resourceClassSimpleName,
                            fieldName);
                    Logger.e(tag, message);
                    throw new ResourceFixerException(message);
                }
                field.setAccessible(true);
                try {
                    // The null target addresses the static field.
                    field.setInt(null, realResourceId);
                } catch (IllegalAccessException e) {
                    final String message = Messages.format("access to R.%s.%s denied.",
                            resourceClassSimpleName,
                            fieldName);
                    Logger.e(tag, message, e);
                    throw new ResourceFixerException(message, e);
                }
            }
        }
    }
}
