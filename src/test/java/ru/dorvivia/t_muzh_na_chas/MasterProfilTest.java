/*
 * Tests the master profile screen Master_Profil end to end, after registerMaster from
 * MasterMainTest has set up a registered master with phone PHONE. Photos are picked through a
 * simulated gallery result, uploaded to the test server and stored under the app's external files
 * directory. The profile form is then saved, refused, restored from the server or deleted. Uploads
 * and saves run asynchronously, so the tests poll with waitUntil on both server state (photos,
 * masters, requests) and the resulting toast. clientSearch speaks the client's get_master protocol
 * over a raw socket, to show that a saved profile and avatar are then found by a client.
 */
package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvivia.t_muzh_na_chas.MasterMainTest.PHONE;
import static ru.dorvivia.t_muzh_na_chas.MasterMainTest.home;
import static ru.dorvivia.t_muzh_na_chas.MasterMainTest.registerMaster;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

public class MasterProfilTest extends AppTestBase {

    /**
     * Picks an image in the gallery for the view (the app's ACTION_PICK). Robolectric's MediaStore
     * gives a blank bitmap of the size hinted for the Uri; 799x600 makes a JPEG long enough to be
     * sent in several 5000-character chunks.
     */
    static void pick(Activity a, int viewId, boolean ok) {
        // Clicking the view makes the app start ACTION_PICK for a result, which is taken and
        // answered here.
        a.findViewById(viewId).performClick();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, r.intent.getAction());
        // Ending the Uri with the view id keeps the size hints of different views apart.
        Uri uri = Uri.parse("content://media/external/images/media/" + viewId);
        // The hints must be registered before the result is delivered, since the app decodes the
        // bitmap from this Uri when it receives it.
        ShadowBitmapFactory.provideWidthAndHeightHints(uri, 799, 600);
        // A cancelled pick carries no data Intent, which the app treats as removing that photo.
        shadowOf(a).receiveResult(r.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                ok ? new Intent().setData(uri) : null);
    }

    static File photoFile(Context c, String name) {
        // Photos are kept under muzh_na_chas in the app's external files directory, for example
        // avatar.jpg or work2.jpg.
        return new File(c.getExternalFilesDir(null), "muzh_na_chas/" + name);
    }

    static String localProfil(String column) {
        Cursor c = new DBUse(null, "MASTER_Profil").DB_READ_CURSOR("select " + column + " from MASTER_Profil", null);
        // "(no row)" tells a missing profile row apart from an empty column.
        String v = c.moveToFirst() ? c.getString(0) : "(no row)";
        c.close();
        return v;
    }

    static void setText(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** A client's search (get_master) for the service in Moscow: the first master's JSON and avatar. */
    static Map<String, Object> clientSearch(int service) throws Exception {
        Map<String, Object> found = new HashMap<>();
        // The DataInput and DataOutput UTF calls frame each string with a two-byte length, which
        // is the framing the server reads and writes on PORT_2.
        try (Socket s = new Socket("127.0.0.1", Backend.PORT_2)) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(s.getInputStream());
            out.writeUTF(new JSONObject().put("command", "get_master").put("service_id", service)
                    .put("city", "МОСКВА").put("region_code", "77").put("cost_OT", "").put("cost_DO", "").toString());
            // The first reply is the match count as a string; with 0 nothing more is read.
            int n = Integer.parseInt(in.readUTF());
            found.put("count", n);
            if (n > 0) {
                found.put("master", new JSONObject(in.readUTF()));
                // After the master JSON comes a chunk count; the loop reads parts + 1 strings, so
                // 3 reads 4 chunks and 0 reads none, and their concatenation is the Base64 avatar.
                int parts = Integer.parseInt(in.readUTF());
                StringBuilder sb = new StringBuilder();
                for (int i = 0; parts != 0 && i < parts + 1; i++) sb.append(in.readUTF());
                found.put("avatar", sb.toString());
            }
        }
        return found;
    }

    @Test
    public void profileAndPhotoAreSavedAndFoundByClients() throws Exception {
        registerMaster();
        // Selecting the first speciality with a cost ahead of time; without any speciality the
        // save is refused.
        Pref.getInstance(null).setCHK1(true);
        Pref.getInstance(null).setEd_spec_cost1("500");
        Master_Profil a = Robolectric.buildActivity(Master_Profil.class).setup().get();
        assertEquals("МОСКВА", text(a, R.id.tv_your_city));

        pick(a, R.id.photo_profil, true);
        // The upload goes off the main thread, so the test waits for the server to hold
        // photo_master and then for the toast.
        waitUntil(() -> server.photos.containsKey(PHONE) && server.photos.get(PHONE).containsKey("photo_master"));
        waitUntil(() -> "Фото загружено".equals(toast()));
        assertTrue(((ImageView) a.findViewById(R.id.photo_profil)).getDrawable() instanceof BitmapDrawable);
        // The bytes on disk are kept to compare with what a client later receives.
        byte[] avatar = Files.readAllBytes(photoFile(a, "avatar.jpg").toPath());

        setText(a, R.id.ed_surname, "Петров");
        setText(a, R.id.ed_name, "Пётр");
        setText(a, R.id.ed_otchestvo, "Петрович");
        setText(a, R.id.ed_about, "Сантехника любой сложности");
        a.findViewById(R.id.r_send_phone_on).performClick();
        a.findViewById(R.id.img_profil_apply).performClick();
        waitUntil(() -> server.masters.containsKey(PHONE));
        waitUntil(() -> "Профиль успешно сохранен!".equals(toast()));

        // The surname is stored upper-cased.
        assertEquals("ПЕТРОВ", localProfil("surname"));
        assertEquals(photoFile(a, "avatar.jpg").getPath(), localProfil("photo_master"));
        Cursor msg = new DBUse(null, "MASTER_Message").DB_READ_CURSOR("select msg_title, message from MASTER_Message where flag=1", null);
        assertTrue(msg.moveToFirst());
        assertEquals("Добро пожаловать!", msg.getString(0));
        assertEquals("Добро пожаловать! Ваш профиль Мастера создан.", msg.getString(1));
        msg.close();
        // Saving also posts exactly one notification.
        assertEquals(1, shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        JSONObject sent = server.requests("add_profil_master").get(0);
        // r_send_phone_on gives send_phone 1.
        assertEquals(1, sent.getInt("send_phone"));
        assertEquals(0, sent.getInt("visible_or_not"));

        // Service 0 matches CHK1: speciality slots are 1-based in Pref and 0-based on the server,
        // as in the restore test where server index 2 fills CHK3.
        Map<String, Object> found = clientSearch(0);
        assertEquals(1, found.get("count"));
        assertEquals("ПЕТРОВ", ((JSONObject) found.get("master")).getString("surname"));
        assertEquals("Сантехника любой сложности", ((JSONObject) found.get("master")).getString("about"));
        // Decoding the concatenated chunks gives exactly the avatar.jpg bytes.
        assertArrayEquals(avatar, Base64.decode((String) found.get("avatar"), Base64.DEFAULT));
    }

    @Test
    public void aCancelledPickDeletesThatPhoto() throws Exception {
        registerMaster();
        Master_Profil a = Robolectric.buildActivity(Master_Profil.class).setup().get();
        // img_work2 maps to server key photo_work2 and file work2.jpg.
        pick(a, R.id.img_work2, true);
        waitUntil(() -> server.photos.containsKey(PHONE) && server.photos.get(PHONE).containsKey("photo_work2"));
        assertTrue(photoFile(a, "work2.jpg").exists());

        // Cancelling a pick on a view that has a photo deletes it on the server and on disk, and
        // restores the no_photo1 drawable.
        pick(a, R.id.img_work2, false);
        waitUntil(() -> !server.photos.get(PHONE).containsKey("photo_work2"));
        waitUntil(() -> "Фото удалено".equals(toast()));
        assertFalse(photoFile(a, "work2.jpg").exists());
        assertEquals(R.drawable.no_photo1, shadowOf(((ImageView) a.findViewById(R.id.img_work2)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void stayingAfterTheSaveQuestionKeepsTheScreenOpenOnTheNextAnswer() throws Exception {
        registerMaster();
        Master_Profil a = Robolectric.buildActivity(Master_Profil.class).setup().get();
        setText(a, R.id.ed_surname, "Петров");
        // Back with an unsaved change asks whether to save; dialog_btn_cansel1 stays on the
        // screen.
        a.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_cansel1).performClick();
        pick(a, R.id.photo_profil, true);
        waitUntil(() -> "Фото загружено".equals(toast()));
        // The later photo answer must not close the screen after the user chose to stay.
        assertFalse(a.isFinishing());

        // "Да" without a name keeps the screen too
        a.onBackPressed();
        // Agreeing to save with no name gives a toast and leaves the screen open as well.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_agree1).performClick();
        assertEquals("Вы забыли указать Вашу Фамилию и/или Имя", toast());
        pick(a, R.id.img_work1, true);
        waitUntil(() -> server.photos.get(PHONE).containsKey("photo_work1"));
        waitUntil(() -> "Фото загружено".equals(toast()));
        assertFalse(a.isFinishing());
    }

    @Test
    public void rejectedNamesOrNoSpecialityAreNotSent() throws Exception {
        registerMaster();
        Master_Profil a = Robolectric.buildActivity(Master_Profil.class).setup().get();
        // "12345" is cleared entirely, and "Ива№н" loses the sign and becomes "Иван".
        setText(a, R.id.ed_surname, "12345");
        setText(a, R.id.ed_name, "Ива№н");
        a.findViewById(R.id.img_profil_apply).performClick();
        assertEquals("Проверьте Вашу Фамилию и/или Имя", toast());
        assertEquals("", text(a, R.id.ed_surname));
        assertEquals("Иван", text(a, R.id.ed_name));

        setText(a, R.id.ed_surname, "Петров");
        a.findViewById(R.id.img_profil_apply).performClick();
        assertEquals("Вам нужно выбрать хотя бы одну специализацию", toast());

        // A refused save stores no row and sends nothing.
        assertEquals("(no row)", localProfil("surname"));
        assertTrue(server.requests("add_profil_master").isEmpty());
    }

    @Test
    public void restoreFromTheServerThenDelete() throws Exception {
        registerMaster();
        // Server speciality index 2 with cost 700, and text[2], should come back as CHK3, cost3
        // and text3.
        Backend.Master m = server.addMaster(PHONE, "ПЕТРОВ", "ПЁТР", 2, "700");
        m.about = "Плотницкие работы";
        m.text[2] = "Двери, полы";
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // A 40x30 JPEG is held by the server as the Base64 photo_work1.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 50, os);
        byte[] jpeg = os.toByteArray();
        Map<String, String> p = new HashMap<>();
        p.put("photo_work1", Base64.encodeToString(jpeg, Base64.DEFAULT));
        server.photos.put(PHONE, p);

        // the home screen learns that the server holds a profile; "Мой профиль" offers it back
        Master_Main home = home();
        home.findViewById(R.id.img_menu_m).performClick();
        home.findViewById(R.id.btn_profil_m).performClick();
        Intent i = shadowOf(home).getNextStartedActivity();
        // Building from the home screen's Intent is what makes the restore offer dialog appear.
        Master_Profil a = Robolectric.buildActivity(Master_Profil.class, i).setup().get();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // dialog_btn_next accepts restoring the profile from the server.
        d.findViewById(R.id.dialog_btn_next).performClick();
        waitUntil(() -> "Профиль загружен".equals(toast()));

        assertEquals("ПЕТРОВ", text(a, R.id.ed_surname));
        assertEquals("Плотницкие работы", text(a, R.id.ed_about));
        assertTrue(Pref.getInstance(a).getCHK3());
        assertEquals("700", Pref.getInstance(a).getEd_spec_cost3());
        assertEquals("Двери, полы", Pref.getInstance(a).getEd_spec_text3());
        // The restored work photo on disk is byte for byte the server's JPEG.
        assertArrayEquals(jpeg, Files.readAllBytes(photoFile(a, "work1.jpg").toPath()));

        // stored again, then deleted (dialog 5)
        a.findViewById(R.id.img_profil_apply).performClick();
        // The repeat save's toast has no "!", unlike the first save.
        waitUntil(() -> "Профиль успешно сохранен".equals(toast()));
        assertEquals(photoFile(a, "work1.jpg").getPath(), localProfil("photo_work1"));
        a.findViewById(R.id.btn_del_profil).performClick();
        // Confirming the delete dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_next).performClick();
        waitUntil(() -> server.masters.get(PHONE).deleted);
        assertEquals("(no row)", localProfil("surname"));
        assertFalse(Pref.getInstance(a).getCHK3());
        assertEquals("", Pref.getInstance(a).getEd_spec_cost3());
        // Delete resets the profile flag to 0 and clears the third speciality's settings.
        assertEquals(0, Pref.getInstance(a).get_FLAG_PROFIL_EXISTS());
        // The server no longer finds the master by its id.
        assertNull(server.masterById(m.idReg));
    }
}
