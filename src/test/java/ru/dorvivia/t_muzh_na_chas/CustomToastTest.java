/*
 * Checks that CustomToast.makeText, given a string resource id and a duration, returns a
 * CustomToast that keeps the duration and shows the resource's text in textView1 of its own view.
 * It runs with the plain Robolectric runner, without AppTestBase or the server.
 */
package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomToastTest {

    @Test
    public void aToastFromAStringResourceWithADurationHasTheCustomLayout() {
        Toast toast = CustomToast.makeText(RuntimeEnvironment.getApplication(), R.string.version, Toast.LENGTH_LONG);

        assertEquals(CustomToast.class, toast.getClass());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.version),
                ((TextView) toast.getView().findViewById(R.id.textView1)).getText().toString());
    }
}
