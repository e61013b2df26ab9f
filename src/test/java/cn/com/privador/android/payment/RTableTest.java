/*
 * Walks every nested class of R and each of its public constants, looks the name up among the
 * packaged resources of that type, and requires the same id, naming type.field on a mismatch.
 */
package cn.com.privador.android.payment;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The hand-written R class must match the resource table that aapt packages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RTableTest {
    @Test
    public void everyRConstantMatchesThePackagedTable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getFields()) {
                // getIdentifier returns 0 for a name it can't find, so a missing resource fails
                // the assertion as well.
                int id = context.getResources().getIdentifier(field.getName(), type.getSimpleName(),
                        context.getPackageName());
                assertEquals(type.getSimpleName() + "." + field.getName(), field.getInt(null), id);
                checked++;
            }
        }
        // The count must equal this fixed total, so adding or removing R constants requires
        // changing this number too.
        assertEquals(738, checked);
    }
}
