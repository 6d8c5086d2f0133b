package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The order form, Client_Vizov_Mastera: a personal order or one to all masters of a service. */
public class ClientOrderFormTest extends AppTestBase {

    static final String PHONE = "9001112233";

    /** A registered client in Москва, region 77, with the given id_REG. */
    static void registerClient(int idReg) {
        Pref.getInstance(null).setPHONE(PHONE);
        DBUse db = new DBUse(null, "DB_PREF");
        db.DB_EDIT_PREF("id_REG", Integer.toString(idReg), 0);
        db.DB_EDIT_PREF("type", "client", 0);
        db.DB_EDIT_PREF("city", "МОСКВА", 0);
        db.DB_EDIT_PREF("region_code", "77", 0);
    }

    /** A master in Client_Choose's result list at index 0, as a search leaves it. */
    static void masterInSearchList(int idReg) {
        Client_Choose.box_master.clear();
        Client_Choose.box_master.add(new ClientGetMaster(0, idReg, new byte[0], "ИВАНОВ", "ИВАН", "ИВАНОВИЧ",
                "МОСКВА", "Сантехник", "1500", "Да", "4.5/2", "", "Любые работы", "", 0, 4.5, 2, "0"));
    }

    static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView1)).getText().toString();
    }

    static int clientOrders() {
        Cursor c = new DBUse(null, "DB_PREF").DB_READ_CURSOR("select * from Client_Order", null);
        int n = c.getCount();
        c.close();
        return n;
    }

    static Client_Vizov_Mastera personalForm() {
        Pref.getInstance(null).setORDER_TYPE("1");
        return Robolectric.buildActivity(Client_Vizov_Mastera.class,
                new Intent().putExtra("id", 0)).setup().get();
    }

    @Test
    public void aWrongOrderIsRefusedWithItsWarningAndNothingIsSent() {
        registerClient(7);
        masterInSearchList(7);
        Client_Vizov_Mastera form = personalForm();
        form.findViewById(R.id.btn_client_order).performClick();
        assertEquals("Вы не можете делать заказ самому себе.", toastText());

        masterInSearchList(8);
        form = personalForm();
        ((EditText) form.findViewById(R.id.ed_client_detali)).setText("Течёт кран");
        form.findViewById(R.id.btn_client_order).performClick();
        assertEquals("Укажите адрес", toastText());

        form.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("address", "МОСКВА, Ленина, 5")
                .putExtra("address_city", "МОСКВА").putExtra("address_street", "Ленина").putExtra("address_house", "5"));
        ((EditText) form.findViewById(R.id.ed_client_detali)).setText("  ");
        form.findViewById(R.id.btn_client_order).performClick();
        assertEquals("Опишите, что нужно сделать", toastText());
        assertTrue(form.findViewById(R.id.btn_client_order).isEnabled());
        assertEquals(0, clientOrders());
    }

    @Test
    public void theAddressComesFromClientAddressAndAnAdminPastesTheCopiedMessage() {
        registerClient(7);
        masterInSearchList(8);
        Client_Vizov_Mastera form = personalForm();
        assertEquals("Сантехник: ИВАНОВ ИВАН ИВАНОВИЧ", ((TextView) form.findViewById(R.id.tv_01_client_vizov)).getText().toString());
        assertEquals(View.INVISIBLE, form.findViewById(R.id.img_admin_insert).getVisibility());

        form.findViewById(R.id.tv_client_address).performClick();
        Intent toAddress = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Client_Address.class.getName(), toAddress.getComponent().getClassName());
        Client_Address address = Robolectric.buildActivity(Client_Address.class, toAddress).setup().get();
        ((EditText) address.findViewById(R.id.ed_address_street)).setText("Ленина");
        ((EditText) address.findViewById(R.id.ed_address_house)).setText("5");
        address.findViewById(R.id.img_address_ok).performClick();
        form.onActivityResult(1, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());
        assertEquals("МОСКВА, Ленина, 5", ((TextView) form.findViewById(R.id.tv_client_address)).getText().toString());

        new DBUse(null, "DB_PREF").DB_EDIT_PREF("ddd", "ООО Ремонт", 0);
        Pref.getInstance(null).setCLIENT_PHONE("9005556677");
        Pref.getInstance(null).setCLIENT_ADRESS("МОСКВА, Мира, 1");
        Pref.getInstance(null).setCLIENT_MSG("Вам назначен заказ");
        form = personalForm();
        assertEquals(View.VISIBLE, form.findViewById(R.id.img_admin_insert).getVisibility());
        assertEquals(PHONE, ((TextView) form.findViewById(R.id.tv_for_client)).getText().toString());
        form.findViewById(R.id.img_admin_insert).performClick();
        assertEquals("9005556677", ((TextView) form.findViewById(R.id.tv_for_client)).getText().toString());
        assertEquals("МОСКВА, Мира, 1", ((TextView) form.findViewById(R.id.tv_client_address)).getText().toString());
        assertEquals("Вам назначен заказ", ((EditText) form.findViewById(R.id.ed_client_detali)).getText().toString());
    }
}
