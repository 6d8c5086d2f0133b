/*
 * Tests the client's search for masters. twoPlumbers registers the client and puts two masters of
 * service 0 in the same city on the server, at costs 1500 and 700, with photos for the first only.
 * search() builds Client_Choose for that service and city, and find() types a price range and taps
 * search. Results land in the static Client_Choose.box_master, so tests wait for its size and for
 * the progress bar to hide. Further tests cover hiding masters already viewed through
 * MASTER_Looked, repeated taps before a reply, rejected prices, the profile with work photos,
 * reviews and view logging, and the enlarged photo.
 */
package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Searching masters (Client_Choose) and looking at one (Client_Choose_Master, Client_Big_Photo). */
public class ClientSearchTest extends AppTestBase {

    /**
     * Set by twoPlumbers; tests compare their idReg, reviews and countView with what the screens
     * send or show.
     */
    Backend.Master ivanov, sidorov;

    /**
     * Builds an 8x8 PNG and encodes it as one Base64 line (NO_WRAP, so no line breaks), the form
     * in which photos are stored on the server here.
     */
    static String photo() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** The client; plumbers ИВАНОВ (1500, with photo and a work photo) and СИДОРОВ (700) in Москва. */
    void twoPlumbers() {
        ClientOrderFormTest.registerClient(server.addUser(ClientOrderFormTest.PHONE, "client", "МОСКВА", "77").idReg);
        server.addUser("9004445566", "master", "МОСКВА", "77");
        ivanov = server.addMaster("9004445566", "ИВАНОВ", "ИВАН", 0, "1500");
        // Photos are keyed first by the master's phone, then by name; only the 1500 master gets a
        // profile photo and one work photo.
        server.photos.put("9004445566", new HashMap<>());
        server.photos.get("9004445566").put("photo_master", photo());
        server.photos.get("9004445566").put("photo_work1", photo());
        server.addUser("9004445567", "master", "МОСКВА", "77");
        sidorov = server.addMaster("9004445567", "СИДОРОВ", "ОЛЕГ", 0, "700");
        // These fields are static and would keep the previous test's city, results and pictures.
        Client_Main.data_city = null;
        Client_Choose.box_master.clear();
        Client_Choose_Master.box_pic.clear();
    }

    /**
     * Ids are appended with no separator, so one viewed master gives exactly its id as text, which
     * is compared to Integer.toString(idReg).
     */
    static String lookedAt() {
        android.database.Cursor c = new DBHelper2(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("select id_REG from MASTER_Looked", null);
        StringBuilder ids = new StringBuilder();
        while (c.moveToNext()) ids.append(c.getInt(0));
        c.close();
        return ids.toString();
    }

    static Client_Choose search() {
        // Service 0 is the one the title shows as "Сантехник"; the city and region match the two
        // masters.
        return Robolectric.buildActivity(Client_Choose.class, new Intent().putExtra("service_id", 0)
                .putExtra("city", "МОСКВА").putExtra("region_code", "77")).setup().get();
    }

    static void find(Client_Choose s, String from, String to) {
        ((EditText) s.findViewById(R.id.ed_choose_OT)).setText(from);
        ((EditText) s.findViewById(R.id.ed_choose_DO)).setText(to);
        // Both price fields are set before the tap, so the request carries the new range.
        s.findViewById(R.id.btn_choose_find).performClick();
    }

    @Test
    public void searchListsTheMastersOfThePriceRangeWithTheirPhotos() throws Exception {
        twoPlumbers();
        Client_Choose s = search();
        assertEquals("Сантехник", ((TextView) s.findViewById(R.id.tv_choose_title)).getText().toString());
        // 1000–2000 includes 1500 but not 700, so one master is found. The raw "1000" reaches the
        // request as cost_OT.
        find(s, "1000", "2000");
        waitUntil(() -> Client_Choose.box_master.size() == 1 && s.progress_get.getVisibility() == View.INVISIBLE);
        assertEquals("Нашёл: 1", ((TextView) s.findViewById(R.id.tv_kolvo_masterov)).getText().toString());
        ListView list = s.findViewById(R.id.lv_choose);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("ИВАНОВ", ((TextView) row.findViewById(R.id.tv_choose_surname)).getText().toString());
        assertEquals("1500", ((TextView) row.findViewById(R.id.tv_choose_cost)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.img_choose_master)).getDrawable()).getBitmap());
        assertEquals("1000", server.requests("get_master").get(0).getString("cost_OT"));

        // 0–2000 covers both masters. The list holds 2, not 1 plus 2, so a new search replaces the
        // results.
        find(s, "0", "2000");
        waitUntil(() -> Client_Choose.box_master.size() == 2 && s.progress_get.getVisibility() == View.INVISIBLE);
        assertEquals("Нашёл: 2", ((TextView) s.findViewById(R.id.tv_kolvo_masterov)).getText().toString());
    }

    @Test
    public void hideViewedSendsTheMastersOfMasterLookedAndTheyAreLeftOut() throws Exception {
        twoPlumbers();
        // Marks the 1500 master as viewed before the search screen is built.
        new DBHelper2(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(
                "insert into MASTER_Looked (id_REG, date_look) values (?, ?)", new Object[]{ivanov.idReg, "01.01.2026"});
        Client_Choose s = search();
        ((CheckBox) s.findViewById(R.id.chk_look_early)).performClick();
        assertEquals(1, Pref.getInstance(null).getCHK_LOOK_EARLY());
        find(s, "0", "5000");
        waitUntil(() -> Client_Choose.box_master.size() == 1 && s.progress_get.getVisibility() == View.INVISIBLE);
        assertEquals("СИДОРОВ", Client_Choose.box_master.get(0).surname_master);
        // Viewed ids are sent as a JSON object whose json_array lists them; the server leaves that
        // master out, so only the 700 master is returned.
        assertEquals("{\"json_array\":[" + ivanov.idReg + "]}",
                server.requests("get_master").get(0).getString("chk_look_early"));
    }

    @Test
    public void aSearchPressedAgainBeforeTheReplyListsTheNewResultOnce() throws Exception {
        twoPlumbers();
        Client_Choose s = search();
        // Holding the server's lock keeps both taps in one block, so the second comes before any
        // reply. Two requests go out, but the list ends with 2 entries, not 4, and no screen is
        // started.
        synchronized (server) {
            find(s, "0", "5000");
            find(s, "0", "5000");
        }
        waitUntil(() -> server.requests("get_master").size() == 2 && s.progress_get.getVisibility() == View.INVISIBLE);
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(s).getNextStartedActivity());
        assertEquals(2, Client_Choose.box_master.size());
        assertEquals("Нашёл: 2", ((TextView) s.findViewById(R.id.tv_kolvo_masterov)).getText().toString());
    }

    @Test
    public void aThirdSearchCancelsTheSecondWhenTheFirstWasCancelledAfterItsReply() throws Exception {
        twoPlumbers();
        Client_Choose s = search();
        // The first search is left to finish; the second is then started and the main looper idled
        // before the third tap, which must cancel the second task.
        find(s, "0", "5000");
        Thread.sleep(500);
        synchronized (server) {
            find(s, "0", "5000");
            Client_Choose.MyClientTask second = s.myClientTask;
            shadowOf(android.os.Looper.getMainLooper()).idle();
            find(s, "0", "5000");
            assertTrue(second.isCancelled());
        }
        waitUntil(() -> server.requests("get_master").size() == 3 && s.progress_get.getVisibility() == View.INVISIBLE);
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After all three requests, the list again holds just the two masters.
        assertEquals(2, Client_Choose.box_master.size());
    }

    @Test
    public void aPriceRangeTheCodeRejectsGivesItsWarningAndSendsNothing() throws Exception {
        twoPlumbers();
        Client_Choose s = search();
        // A "from" above "to", and an empty "from", both give the price warning and send no
        // "get_master" request.
        find(s, "2000", "1000");
        assertEquals("Проверьте введенную цену", toast());
        find(s, "", "1000");
        assertEquals("Проверьте введенную цену", toast());
        assertTrue(server.requests("get_master").isEmpty());
    }

    @Test
    public void aMastersProfileShowsWorkPhotosAndReviewsAndLogsTheDaysView() throws Exception {
        twoPlumbers();
        Backend.Review r = new Backend.Review();
        r.text = "Быстро и аккуратно";
        r.date = "05.12.2026 10:00:00";
        r.ocenka = 5;
        // The review is added on the server before the profile loads, so the review view can show
        // it.
        ivanov.reviews.add(r);
        Client_Choose s = search();
        find(s, "1000", "2000");
        waitUntil(() -> Client_Choose.box_master.size() == 1 && s.progress_get.getVisibility() == View.INVISIBLE);
        ListView list = s.findViewById(R.id.lv_choose);
        list.performItemClick(null, 0, 0);
        Intent toProfile = shadowOf(s).getNextStartedActivity();
        assertEquals(Client_Choose_Master.class.getName(), toProfile.getComponent().getClassName());

        Client_Choose_Master p = Robolectric.buildActivity(Client_Choose_Master.class, toProfile).setup().get();
        // The patronymic is empty here, so the name line ends with a space.
        assertEquals("ИВАНОВ ИВАН ", ((TextView) p.findViewById(R.id.tv_choose_master)).getText().toString());
        // One work photo is loaded into box_pic through one "preview" request.
        waitUntil(() -> Client_Choose_Master.box_pic.size() == 1 && server.requests("preview").size() == 1);
        assertNotNull(((ImageView) p.findViewById(R.id.pic_work1)).getDrawable());
        // Opening the profile counts one view on the server and writes the master's id into
        // MASTER_Looked.
        assertEquals(1, ivanov.countView);
        assertEquals(Integer.toString(ivanov.idReg), lookedAt());

        p.findViewById(R.id.img_otziv).performClick();
        waitUntil(() -> ((TextView) p.findViewById(R.id.tv_otziv)).getText().toString().contains("Быстро и аккуратно"));
        assertTrue(((TextView) p.findViewById(R.id.tv_otziv)).getText().toString().contains("оценка: 5"));

        p.findViewById(R.id.pic_work1).performClick();
        Intent toPhoto = shadowOf(p).getNextStartedActivity();
        // The first work photo opens Client_Big_Photo with id_photo 0.
        assertEquals(0, toPhoto.getIntExtra("id_photo", -1));
        Client_Big_Photo big = Robolectric.buildActivity(Client_Big_Photo.class, toPhoto).setup().get();
        assertNotNull(((BitmapDrawable) ((ImageView) big.findViewById(R.id.img_big_photo)).getDrawable()).getBitmap());
        big.findViewById(R.id.img_big_back).performClick();
        assertTrue(big.isFinishing());
    }

    @Test
    public void aMasterWithoutReviewsInvitesTheFirst() throws Exception {
        twoPlumbers();
        // Added straight into the list that twoPlumbers cleared, so extra "id" 0 opens this 700
        // master, who has no reviews on the server.
        Client_Choose.box_master.add(new ClientGetMaster(0, sidorov.idReg, new byte[0], "СИДОРОВ", "ОЛЕГ", "",
                "МОСКВА", "Сантехник", "700", "Нет", "0.0/0", "", "", "", 0, 0, 0, "0"));
        Client_Choose_Master p = Robolectric.buildActivity(Client_Choose_Master.class, new Intent().putExtra("id", 0)).setup().get();
        p.findViewById(R.id.img_otziv).performClick();
        waitUntil(() -> ((TextView) p.findViewById(R.id.tv_otziv)).getText().length() > 0);
        // With no reviews the review view shows an invitation to write the first one.
        assertEquals("Ваш отзыв может быть первым", ((TextView) p.findViewById(R.id.tv_otziv)).getText().toString());
    }
}
