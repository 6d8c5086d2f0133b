/*
 * Tests the paid profile raise. A description screen, Master_GetUP_Profil, either starts the claim
 * form Master_GetUP_Confirm or shows a notice, depending on BK_TYPE. On the form the user picks
 * days, enters card digits, a payment date and a name, then confirms in a dialog that sends
 * confirm_get_up. A sent claim records a payment, a local message and an end date, but the master
 * is not raised on the server. The form also refuses missing days and future payment dates, and it
 * refuses a new claim while the stored end date has not passed.
 */
package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvivia.t_muzh_na_chas.MasterProTest.click;
import static ru.dorvivia.t_muzh_na_chas.MasterProTest.ddMMyyyy;
import static ru.dorvivia.t_muzh_na_chas.MasterProTest.master;
import static ru.dorvivia.t_muzh_na_chas.MasterProTest.pickDate;
import static ru.dorvivia.t_muzh_na_chas.MasterProTest.serverMaster;
import static ru.dorvivia.t_muzh_na_chas.MasterProTest.type;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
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

/** Job 2 of issue 9: the paid raise claim (Master_GetUP_Profil, Master_GetUP_Confirm). */
public class MasterGetUpTest extends AppTestBase {

    @Test
    public void masterFilesARaiseClaimAndIsNotRaised() throws Exception {
        Backend.Master m = serverMaster(57, 0);
        master(57, 0, true);
        Master_GetUP_Profil up = Robolectric.buildActivity(Master_GetUP_Profil.class).setup().get();
        click(up, R.id.btn_get_up);
        Intent next = shadowOf(up).getNextStartedActivity();
        // The form is built from the intent the description screen started, so any extras it set
        // are carried over.
        Master_GetUP_Confirm a = Robolectric.buildActivity(Master_GetUP_Confirm.class, next).setup().get();

        selectDays(a, "20");
        // The per-day price here comes out at 2, so 20 days give 20 × 2 = 40.
        assertEquals("Сумма 20 х 2руб.=40руб.", text(a, R.id.tv_summa_confirm));
        type(a, R.id.ed_card, "4321");
        Calendar today = Calendar.getInstance();
        pickDate(a, R.id.et_pay, today);
        type(a, R.id.ed_fio, "Иванов Иван");
        click(a, R.id.btn_get_up);
        // The send button only opens a confirmation dialog, and the request goes out after its
        // next button is pressed.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) d.findViewById(R.id.tv_dialog_text)).getText().toString().endsWith("Подтвердить оплату?"));
        d.findViewById(R.id.dialog_btn_next).performClick();
        // The form finishes after the server has answered, so the checks below see the final
        // state.
        waitUntil(a::isFinishing);

        assertEquals("Сообщение доставлено на сервер, ожидайте проверки. Детали в меню \"Сообщения\"", toast());
        Calendar until = Calendar.getInstance();
        until.add(Calendar.DATE, 20);
        assertTrue(Pref.getInstance(null).getConfirm_get_up());
        // The stored end date is today plus the 20 days bought. A stored date in the future is
        // what blocks a new claim in the last test.
        assertTrue(Pref.getInstance(null).getBefore_get_up_date("").startsWith(ddMMyyyy(until)));
        // The claim also leaves a sent-confirmation entry in the local master message table.
        Cursor c = new DBUse(null, "MASTER_Message").DB_READ_CURSOR("select msg_title, message from MASTER_Message", null);
        assertTrue(c.moveToFirst());
        assertEquals("Вы отправили подтверждение", c.getString(0));
        assertTrue(c.getString(1).contains("оплаты поднятия профиля"));
        JSONObject q = server.requests("confirm_get_up").get(0);
        assertEquals(57, q.getInt("id_REG"));
        // The comment field is the master id and the day count joined by a comma, the same text
        // the form shows in ed_srok_getup.
        assertEquals("57,20", q.getString("comment"));
        assertEquals(20, q.getInt("count_days"));
        assertEquals("4321", q.getString("card_pay"));
        assertEquals(ddMMyyyy(today), q.getString("date_pay"));
        assertEquals(1, server.payments.size());
        assertEquals(0, m.upUntil);
        // The server has a payment on record, but upUntil and proStatus stay 0, so the claim alone
        // raises nothing.
        assertEquals(0, m.proStatus);
    }

    @Test
    public void raiseDescriptionShowsThePriceAndLeadsToTheClaim() {
        master(57, 1, true);
        // With BK_TYPE 2 and a cost of 3, the description includes that price, and the button
        // leads on to the form.
        Pref.getInstance(null).setBK_TYPE(2);
        Pref.getInstance(null).setBK_COST(3);
        Master_GetUP_Profil a = Robolectric.buildActivity(Master_GetUP_Profil.class).setup().get();
        String s = text(a, R.id.tv_opisanie);
        // Passing s as the message prints the actual description if the check fails.
        assertTrue(s, s.contains("3 руб в сутки") && s.contains("составляет 30 руб") && s.contains("номер МТС"));
        click(a, R.id.btn_get_up);
        assertEquals(Master_GetUP_Confirm.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withPaymentsOffTheRaiseShowsTheNoticeAndCloses() {
        master(57, 1, true);
        // With BK_TYPE 0 the button starts nothing and shows BK_TEXT_UP in a dialog. The dialog's
        // next button then closes the screen.
        Pref.getInstance(null).setBK_TYPE(0);
        Pref.getInstance(null).setBK_TEXT_UP("Оплата временно недоступна");
        Master_GetUP_Profil a = Robolectric.buildActivity(Master_GetUP_Profil.class).setup().get();
        click(a, R.id.btn_get_up);
        assertNull(shadowOf(a).getNextStartedActivity());
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Оплата временно недоступна", ((TextView) d.findViewById(R.id.tv_dialog_text)).getText().toString());
        d.findViewById(R.id.dialog_btn_next).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void claimFormChecksItsFieldsTheDateAndTheLock() {
        master(57, 1, true);
        Master_GetUP_Confirm a = Robolectric.buildActivity(Master_GetUP_Confirm.class).setup().get();
        // By default option A is checked and option B is hidden.
        assertTrue(((RadioButton) a.findViewById(R.id.radio_btn_A)).isChecked());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.radio_btn_B).getVisibility());
        assertEquals("Подтверждение оплаты", text(a, R.id.tv_getup_profil));
        assertEquals("2202 0000 1111 2222", text(a, R.id.ed_bk));

        // no days chosen
        type(a, R.id.ed_card, "1234");
        type(a, R.id.ed_fio, "Иванов Иван");
        pickDate(a, R.id.et_pay, Calendar.getInstance());
        click(a, R.id.btn_get_up);
        assertEquals("Проверьте указанные данные", toast());
        // The latest dialog is still the date picker opened by pickDate, so no confirmation dialog
        // appeared.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);

        // a payment date in the future is replaced by today
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        pickDate(a, R.id.et_pay, tomorrow);
        assertEquals("Дата не может быть больше текущей", toast());
        // A future date is refused, and the field is set back to today's date.
        assertEquals(ddMMyyyy(Calendar.getInstance()), text(a, R.id.et_pay));

        // while the last raise runs, a new claim is refused
        String until = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() + 86400000L));
        Pref.getInstance(null).setBefore_get_up_date(until);
        selectDays(a, "10");
        // Picking days writes the same id-and-days text that the claim later sends as its comment.
        assertEquals("57,10", text(a, R.id.ed_srok_getup));
        click(a, R.id.btn_get_up);
        assertEquals("Вы уже подтвердили поднятие профиля, повторное поднятие возможно после окончания текущего, т.е. после "
                + until, toast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        // None of the refused attempts in this test sent a claim.
        assertTrue(server.requests("confirm_get_up").isEmpty());
    }

    /** Chooses the number of days in the spinner, as the user does. */
    static void selectDays(Master_GetUP_Confirm a, String days) {
        // The spinner items are compared with days using equals, so an entry matches only if it is
        // an equal String. With no match the selection is unchanged. The idle then runs the
        // selection listener, which fills in the sum and the id-and-days text.
        Spinner sp = a.findViewById(R.id.spinner_srok_getup);
        for (int i = 0; i < sp.getCount(); i++) {
            if (days.equals(sp.getItemAtPosition(i))) sp.setSelection(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
