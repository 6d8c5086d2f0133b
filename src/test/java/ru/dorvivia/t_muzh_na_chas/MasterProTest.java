/*
 * Exercises the master's PRO-status payment screens under Robolectric. master seeds Pref and the
 * local DB_PREF and MASTER_Profil tables, and serverMaster mirrors the same master on the test
 * server. Each test seeds this state before it builds an activity, because the screens read it
 * during setup. The tests then click through Master_Pro_Info, Master_PRO_status and
 * Master_Pro_GooglePay, and check toasts, dialogs, the MASTER_Message table and the check_pay
 * requests the server got. A successful claim writes a timestamp to Pref's CHECK_PAY, and the
 * 15-minute refusal is driven through that same value.
 */
package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 1 of issue 9: the PRO status claim (Master_Pro_Info, Master_PRO_status, Master_Pro_GooglePay). */
public class MasterProTest extends AppTestBase {

    /** What Master_Main and read_bk leave behind for a registered master. */
    static void master(int idReg, int blockUnblock, boolean profile) {
        Pref p = Pref.getInstance(null);
        p.setPHONE("9001234567");
        // block_unblock 1 means blocked (unpaid), and only then does the claim form go past its
        // first check; 0 gives the "already active" toast in both claim screens.
        p.setREG(1);
        p.setBlock_unblock(blockUnblock);
        // BK_TYPE 1 lets the claim form open normally; with 0 the screen shows BK_TEXT_PRO in a
        // dialog and closes, as the payments-off test shows.
        p.setBK_TYPE(1);
        p.setBK_COST(2);
        p.setBK_NUMBER_PAY("2202 0000 1111 2222");
        p.setBK_TEXT_PRO("Переведите оплату на номер МТС");
        p.setBK_TEXT_UP("Сумма_");
        // id_REG and city go to the DB_PREF table rather than Pref; the claim screen builds its
        // reference from id_REG, so 57 with radio1 gives "57,2" and with radio2 gives "57,3".
        DBUse pref = new DBUse(null, "DB_PREF");
        pref.DB_EDIT_PREF("id_REG", "" + idReg, 0);
        pref.DB_EDIT_PREF("city", "Тверь", 0);
        // Without this MASTER_Profil row, the claim and the pay button both stop with "Для начала
        // создайте Профиль".
        if (profile) {
            ContentValues cv = new ContentValues();
            cv.put("_id", 1);
            cv.put("surname", "Иванов");
            new DBUse(null, "MASTER_Profil").DB_Insert(cv, 0);
        }
    }


    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Picks a date in the DatePickerDialog the field opens, as the user does. */
    static void pickDate(Activity a, int field, Calendar day) {
        click(a, field);
        // The latest dialog is the picker only because the click above opened it and nothing else
        // was shown after it.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the button click queued before the caller reads the
        // field.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String ddMMyyyy(Calendar c) {
        // Uses the same "dd.MM.yyyy" pattern and default locale that the picked date is compared
        // against; Calendar months are 0-based, but MM prints them 1-based.
        return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(c.getTime());
    }

    static int messages() {
        // Row count of MASTER_Message, used to show that a refused claim stores no message.
        return new DBUse(null, "MASTER_Message").DB_READ_CURSOR("select _id from MASTER_Message", null).getCount();
    }

    /** A registered master on the stand-in, blocked (unpaid) or not, with this id_REG. */
    static Backend.Master serverMaster(int idReg, int blockUnblock) {
        // The phone matches the one master() stores locally, and idReg must equal the seeded
        // id_REG so the id_REG in check_pay can be matched to this user.
        Backend.User u = server.addUser("9001234567", "master", "Тверь", "69");
        u.idReg = idReg;
        Backend.Master m = server.addMaster("9001234567", "Иванов", "Иван", 0, "500");
        m.blockUnblock = blockUnblock;
        return m;
    }

    @Test
    public void blockedMasterFilesAProClaimAndStaysUnpaid() throws Exception {
        Backend.Master m = serverMaster(57, 1);
        master(57, 1, true);
        // setup() takes the activity through create, start and resume, so its layout and listeners
        // exist before the clicks.
        Master_Pro_Info info = Robolectric.buildActivity(Master_Pro_Info.class).setup().get();
        ((RadioButton) info.findViewById(R.id.radio_btn_pro_info_A)).performClick();
        click(info, R.id.btn_pro_info_next);
        // The info screen starts the claim screen only after a payment way is picked; replaying
        // its Intent passes on whatever it carried.
        Intent next = shadowOf(info).getNextStartedActivity();
        Master_PRO_status a = Robolectric.buildActivity(Master_PRO_status.class, next).setup().get();

        ((RadioButton) a.findViewById(R.id.radio1)).performClick();
        // radio1 is the PRO-2 choice, so the reference is id_REG 57, a comma, then 2.
        assertEquals("57,2", text(a, R.id.ed_srok_pro));
        type(a, R.id.ed_card, "4321");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // Yesterday keeps the payment date in the past.
        pickDate(a, R.id.et_pay, yesterday);
        type(a, R.id.ed_fio, "Иванов Иван");
        click(a, R.id.btn_send_check_pay);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) d.findViewById(R.id.tv_dialog_text)).getText().toString().endsWith("Подтверждаете оплату?"));
        d.findViewById(R.id.dialog_btn_next).performClick();
        // The claim is sent asynchronously and the activity finishes afterwards, so the test polls
        // until then before it checks the results.
        waitUntil(a::isFinishing);

        assertEquals("Отправлено. Детали в меню <Сообщения>", toast());
        Cursor c = new DBUse(null, "MASTER_Message").DB_READ_CURSOR("select msg_title, message from MASTER_Message", null);
        assertTrue(c.moveToFirst());
        assertEquals("Вы отправили подтверждение", c.getString(0));
        assertTrue(c.getString(1).contains("статуса PRO-2 успешно доставлено"));
        // A non-empty CHECK_PAY is the timestamp the second claim below is checked against.
        assertTrue(Pref.getInstance(null).getCHECK_PAY().length() > 0);
        assertEquals(1, server.payments.size());
        JSONObject q = server.payments.get(0).request;
        // msg_pay joins the PRO level and the last four card digits with a dash: level 2 and
        // "4321" give "2-4321".
        assertEquals("2-4321", q.getString("msg_pay"));
        assertEquals(ddMMyyyy(yesterday), q.getString("date_pay"));
        assertEquals(57, q.getInt("id_REG"));
        assertEquals("Иванов Иван", q.getString("owner_card"));
        // The server still holds the master as blocked with proStatus 0, so the claim only records
        // a payment and grants nothing.
        assertEquals(1, m.blockUnblock);
        assertEquals(0, m.proStatus);

        // a second claim within 15 minutes is refused by the app
        a = Robolectric.buildActivity(Master_PRO_status.class).setup().get();
        ((RadioButton) a.findViewById(R.id.radio0)).performClick();
        type(a, R.id.ed_card, "4321");
        pickDate(a, R.id.et_pay, yesterday);
        type(a, R.id.ed_fio, "Иванов Иван");
        click(a, R.id.btn_send_check_pay);
        assertEquals("Подтверждать оплату можно не чаще одного раза в 15 мин!", toast());
        // The newest dialog is still the date picker, which shows the confirmation dialog never
        // opened.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        // The server still has only the first claim.
        assertEquals(1, server.requests("check_pay").size());
    }

    @Test
    public void proInfoAsksForAWayToPayThenOpensTheClaim() {
        Master_Pro_Info a = Robolectric.buildActivity(Master_Pro_Info.class).setup().get();
        // With no seeding, the second payment option is hidden.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.radio_btn_pro_info_B).getVisibility());
        click(a, R.id.btn_pro_info_next);
        assertEquals("Не выбран способ оплаты", toast());
        // Without a chosen way to pay, nothing is started.
        assertNull(shadowOf(a).getNextStartedActivity());

        RadioButton card = a.findViewById(R.id.radio_btn_pro_info_A);
        card.performClick();
        // A selected option has its text turned white.
        assertEquals(Color.WHITE, card.getCurrentTextColor());
        click(a, R.id.btn_pro_info_next);
        assertEquals(Master_PRO_status.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void claimIsRefusedLocallyWithItsWarning() {
        // an active master needs no claim
        master(57, 0, true);
        Master_PRO_status a = Robolectric.buildActivity(Master_PRO_status.class).setup().get();
        click(a, R.id.btn_send_check_pay);
        // An active master is refused before any field is checked.
        assertEquals("Ваш профиль итак Активен, оплата и ее подтверждение не требуются.", toast());

        // a blocked master with a profile: the form needs every field and 4 card digits
        Pref.getInstance(null).setBlock_unblock(1);
        a = Robolectric.buildActivity(Master_PRO_status.class).setup().get();
        ((RadioButton) a.findViewById(R.id.radio2)).performClick();
        assertEquals("57,3", text(a, R.id.ed_srok_pro));
        pickDate(a, R.id.et_pay, Calendar.getInstance());
        assertEquals(ddMMyyyy(Calendar.getInstance()), text(a, R.id.et_pay));
        // With four digits but a two-letter name the general toast comes; with a full name and
        // three digits the card toast comes.
        type(a, R.id.ed_fio, "Ив");
        type(a, R.id.ed_card, "1234");
        click(a, R.id.btn_send_check_pay);
        assertEquals("Проверьте, все ли параметры вы указали корректно", toast());
        type(a, R.id.ed_fio, "Иванов Иван");
        type(a, R.id.ed_card, "123");
        click(a, R.id.btn_send_check_pay);
        assertEquals("Укажите последние 4 цифры карты", toast());

        // one claim per 15 minutes
        type(a, R.id.ed_card, "1234");
        // Five minutes ago is written in the "dd.MM.yyyy HH:mm:ss" pattern; 5 is under 15, so the
        // claim is refused.
        Pref.getInstance(null).setCHECK_PAY(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - 5 * 60000)));
        click(a, R.id.btn_send_check_pay);
        assertEquals("Подтверждать оплату можно не чаще одного раза в 15 мин!", toast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        // A refused claim leaves no message and sends no check_pay.
        assertEquals(0, messages());
        assertTrue(server.requests("check_pay").isEmpty());
    }

    @Test
    public void claimNeedsAProfile() {
        // Blocked but with no profile row.
        master(57, 1, false);
        Master_PRO_status a = Robolectric.buildActivity(Master_PRO_status.class).setup().get();
        click(a, R.id.btn_send_check_pay);
        assertEquals("Для начала создайте Профиль", toast());
        // The refusal comes before any dialog opens.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withPaymentsOffTheClaimScreenShowsTheNoticeAndCloses() {
        master(57, 1, true);
        // Payments off: the notice dialog appears during setup itself.
        Pref.getInstance(null).setBK_TYPE(0);
        Master_PRO_status a = Robolectric.buildActivity(Master_PRO_status.class).setup().get();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Переведите оплату на номер МТС", ((TextView) d.findViewById(R.id.tv_dialog_text)).getText().toString());
        d.findViewById(R.id.dialog_btn_next).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void googlePayChecksAndSendsNothing() {
        // An active master with no profile gets the active toast, so the activity check comes
        // before the profile check.
        master(57, 0, false);
        Master_Pro_GooglePay a = Robolectric.buildActivity(Master_Pro_GooglePay.class).setup().get();
        click(a, R.id.btn_google_pay);
        assertEquals("Ваш профиль итак Активен, оплата не требуются.", toast());

        Pref.getInstance(null).setBlock_unblock(1);
        a = Robolectric.buildActivity(Master_Pro_GooglePay.class).setup().get();
        click(a, R.id.btn_google_pay);
        assertEquals("Для начала создайте Профиль", toast());

        // Calling master() again adds the profile row, so only the missing status choice is left.
        master(57, 1, true);
        a = Robolectric.buildActivity(Master_Pro_GooglePay.class).setup().get();
        click(a, R.id.btn_google_pay);
        assertEquals("Необходимо выбрать PRO-статус", toast());
        ((RadioButton) a.findViewById(R.id.radio_google_pay_3)).performClick();
        click(a, R.id.btn_google_pay);
        // GOOGLE_PAY() is empty: no purchase, no status, no message
        assertEquals("Необходимо выбрать PRO-статус", toast());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.progress_pro_googlepay).getVisibility());
        // CHECK_PAY stays empty because no claim was recorded.
        assertEquals("", Pref.getInstance(null).getCHECK_PAY());
        assertEquals(0, messages());
        assertTrue(server.payments.isEmpty());
    }
}
