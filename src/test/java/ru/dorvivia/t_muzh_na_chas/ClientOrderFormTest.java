/*
 * Drives the client's order form end to end under Robolectric. The helpers seed three things
 * before each form is built: the device's identity in Pref and DB_PREF, the static
 * Client_Choose.box_master list, and the server's users and masters. Each test then builds
 * Client_Vizov_Mastera, fills the address through onActivityResult and the description field, and
 * taps send. It checks the order the server recorded against the Client_Order row written locally.
 * Two tests then switch the same device to the master's identity and run one NetReceiveMSG poll,
 * so the order lands in Master_Order. The remaining tests cover refusals and the admin paste path.
 */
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

import backend.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The order form, Client_Vizov_Mastera: a personal order or one to all masters of a service. */
public class ClientOrderFormTest extends AppTestBase {

    /**
     * PHONE is the client's phone; the poll test expects it back as phone_clienta in Master_Order.
     * MASTER_PHONE is passed to both addUser and addMaster, so both server records share one
     * phone.
     */
    static final String PHONE = "9001112233";
    static final String MASTER_PHONE = "9004445566";

    /** A registered client in Москва, region 77, with the given id_REG. */
    static void registerClient(int idReg) {
        // The phone goes into Pref while id_REG, type, city and region_code are stored as DB_PREF
        // rows. The refusal test registers id 7 and then lists a master with id 7 to trigger the
        // self-order warning.
        Pref.getInstance(null).setPHONE(PHONE);
        DBUse db = new DBUse(null, "DB_PREF");
        db.DB_EDIT_PREF("id_REG", Integer.toString(idReg), 0);
        db.DB_EDIT_PREF("type", "client", 0);
        db.DB_EDIT_PREF("city", "МОСКВА", 0);
        db.DB_EDIT_PREF("region_code", "77", 0);
    }

    /** A master in Client_Choose's result list at index 0, as a search leaves it. */
    static void masterInSearchList(int idReg) {
        // box_master is static and keeps entries between tests, so it is cleared first. The forms
        // are opened with the extra "id" 0, and the tests expect this entry's service and name on
        // screen.
        Client_Choose.box_master.clear();
        // Service "Сантехник", cost "1500" and the three name parts reappear unchanged in
        // Client_Order's service_name and cost. They also reappear joined by spaces as
        // fio_mastera, "ИВАНОВ ИВАН ИВАНОВИЧ".
        Client_Choose.box_master.add(new ClientGetMaster(0, idReg, new byte[0], "ИВАНОВ", "ИВАН", "ИВАНОВИЧ",
                "МОСКВА", "Сантехник", "1500", "Да", "4.5/2", "", "Любые работы", "", 0, 4.5, 2, "0"));
    }


    /**
     * The local order row does not exist right after the click, so the sending tests poll this
     * count until it reaches 1.
     */
    static int clientOrders() {
        Cursor c = new DBUse(null, "DB_PREF").DB_READ_CURSOR("select * from Client_Order", null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** One value of the first row a query finds. */
    static String one(String sql, String column) {
        // assertTrue on moveToFirst makes an empty result fail the test instead of reading a
        // missing row. getColumnIndexOrThrow also fails on a misspelled column. Values are read as
        // strings, so numeric columns are compared as "0", "1" or "-1".
        Cursor c = new DBUse(null, "DB_PREF").DB_READ_CURSOR(sql, null);
        assertTrue(c.moveToFirst());
        String v = c.getString(c.getColumnIndexOrThrow(column));
        c.close();
        return v;
    }

    /** The client and one master in Москва on the stand-in; the client is this device's user. Returns the master. */
    static Backend.Master clientAndMasterOnServer() {
        // The client's local id_REG is the one the server assigned, so device and server agree on
        // the client. The master's user record is added before addMaster under the same phone.
        registerClient(server.addUser(PHONE, "client", "МОСКВА", "77").idReg);
        server.addUser(MASTER_PHONE, "master", "МОСКВА", "77");
        return server.addMaster(MASTER_PHONE, "ИВАНОВ", "ИВАН", 0, "1500");
    }

    /** Fills the address as Client_Address returns it, and the text. */
    static void fill(Client_Vizov_Mastera form, String text) {
        // Request code 1 and RESULT_OK match what Client_Address returns; the address test passes
        // the real Client_Address result into the same call. The combined "address" extra is the
        // value later seen as the server order's address and as Master_Order's detali_address.
        form.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("address", "МОСКВА, Ленина, 5")
                .putExtra("address_city", "МОСКВА").putExtra("address_street", "Ленина").putExtra("address_house", "5"));
        ((EditText) form.findViewById(R.id.ed_client_detali)).setText(text);
    }

    /** This device becomes that master with a local profile, and the background poll runs once. */
    static void pollAsMaster(Backend.Master m) throws InterruptedException {
        // Overwrites the client's identity: Pref's phone and DB_PREF's id_REG and type now
        // describe the master. Any client check made after this would see the master.
        Pref.getInstance(null).setPHONE(m.phone);
        Pref.getInstance(null).setREGION("Москва");
        DBUse db = new DBUse(null, "DB_PREF");
        db.DB_EDIT_PREF("id_REG", Integer.toString(m.idReg), 0);
        db.DB_EDIT_PREF("type", "master", 0);
        DBHelper h = new DBHelper(RuntimeEnvironment.getApplication());
        // Inserts a MASTER_Profil row with the master's surname and name directly through
        // DBHelper, next to the DB_PREF preferences.
        h.getWritableDatabase().execSQL("insert into MASTER_Profil (surname, name) values (?, ?)", new Object[]{m.surname, m.name});
        h.close();
        // Constructing NetReceiveMSG with "NetAlarm_Job" starts one poll. The wait ends only when
        // exactly one Master_Order row exists.
        new NetReceiveMSG(RuntimeEnvironment.getApplication(), "NetAlarm_Job");
        waitUntil(() -> count("Master_Order") == 1);
    }

    static int count(String table) {
        // The alias n gives one() a column name to look up. The table name is concatenated into
        // the SQL, so only fixed table names are passed.
        return Integer.parseInt(one("select count(*) as n from " + table, "n"));
    }

    @Test
    public void aPersonalOrderIsStoredAndReachesTheChosenMasterThroughThePoll() throws Exception {
        Backend.Master ivanov = clientAndMasterOnServer();
        masterInSearchList(ivanov.idReg);
        // Order type "1" is the personal order; the test later expects type 1 on the server and
        // bbb "1" in both local tables.
        Pref.getInstance(null).setORDER_TYPE("1");
        // Extra "id" 0 selects the entry that masterInSearchList put at index 0.
        Client_Choose_Master profile = Robolectric.buildActivity(Client_Choose_Master.class,
                new Intent().putExtra("id", 0)).setup().get();
        profile.findViewById(R.id.btn_vizov_mastera).performClick();
        // The click only records a started intent. The form is built from that intent, so whatever
        // extras the profile passes reach it.
        Intent toForm = shadowOf(profile).getNextStartedActivity();
        assertEquals(Client_Vizov_Mastera.class.getName(), toForm.getComponent().getClassName());

        Client_Vizov_Mastera form = Robolectric.buildActivity(Client_Vizov_Mastera.class, toForm).setup().get();
        fill(form, "Течёт кран на кухне");
        form.findViewById(R.id.btn_client_order).performClick();
        waitUntil(() -> clientOrders() == 1);

        // The form closes itself once the order is saved.
        assertTrue(form.isFinishing());
        // Only one order exists on the server, so the first value is the one just sent.
        Backend.Order sent = server.orders.values().iterator().next();
        assertEquals(1, sent.type);
        assertEquals(ivanov.idReg, sent.masterId);
        assertEquals("МОСКВА, Ленина, 5", sent.address);
        assertEquals("Сантехник", one("select * from Client_Order", "service_name"));
        assertEquals(Integer.toString(ivanov.idReg), one("select * from Client_Order", "id_REG_mastera"));
        assertEquals("ИВАНОВ ИВАН ИВАНОВИЧ", one("select * from Client_Order", "fio_mastera"));
        assertEquals("1500", one("select * from Client_Order", "cost"));
        assertEquals("Течёт кран на кухне", one("select * from Client_Order", "detali_text"));
        // id_Order holds the server-assigned order id, which links the local row to the server
        // order and to the master's copy.
        assertEquals(Integer.toString(sent.id), one("select * from Client_Order", "id_Order"));
        // history "0" marks a current order; the order-list tests show only such rows in
        // Client_Order's list.
        assertEquals("0", one("select * from Client_Order", "history"));
        assertEquals("1", one("select * from Client_Order", "bbb"));

        // After the client's checks the same device acts as the master, so the poll must deliver
        // the order with the client's phone and text.
        pollAsMaster(ivanov);
        assertEquals("Течёт кран на кухне", one("select * from Master_Order", "detali_text"));
        assertEquals("МОСКВА, Ленина, 5", one("select * from Master_Order", "detali_address"));
        assertEquals(Integer.toString(sent.id), one("select * from Master_Order", "id_Order"));
        assertEquals(PHONE, one("select * from Master_Order", "phone_clienta"));
        assertEquals("1", one("select * from Master_Order", "bbb"));
    }

    @Test
    public void anOrderToAllGoesToTheMastersOfTheServiceAndCity() throws Exception {
        Backend.Master ivanov = clientAndMasterOnServer();
        // Type "2" with only service_id 0 and dlg_rbtn 2 in the intent, and no "id" extra: the
        // heading shows the service with "no master chosen yet".
        Pref.getInstance(null).setORDER_TYPE("2");
        Client_Vizov_Mastera form = Robolectric.buildActivity(Client_Vizov_Mastera.class,
                new Intent().putExtra("service_id", 0).putExtra("dlg_rbtn", 2)).setup().get();
        assertEquals("Сантехник: Мастер ещё не выбран", ((TextView) form.findViewById(R.id.tv_01_client_vizov)).getText().toString());
        fill(form, "Поменять смеситель");
        form.findViewById(R.id.btn_client_order).performClick();
        waitUntil(() -> clientOrders() == 1);

        assertEquals(2, server.orders.values().iterator().next().type);
        // With no chosen master the local row stores "-1" as the master id and "2" as bbb.
        assertEquals("-1", one("select * from Client_Order", "id_REG_mastera"));
        assertEquals("2", one("select * from Client_Order", "bbb"));

        pollAsMaster(ivanov);
        assertEquals("Поменять смеситель", one("select * from Master_Order", "detali_text"));
        assertEquals("2", one("select * from Master_Order", "bbb"));
        // sentTo lists the masters the server delivered the order to; the master of the same
        // service and city must be among them.
        assertTrue(server.orders.values().iterator().next().sentTo.contains(ivanov.idReg));
    }

    static Client_Vizov_Mastera personalForm() {
        // Every call builds a fresh activity from the current box_master and Pref values. That is
        // why the refusal and admin tests rebuild it after changing either.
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
        assertEquals("Вы не можете делать заказ самому себе.", toast());

        // Master id 8 no longer matches the client's 7, so the next refusal comes from the missing
        // address.
        masterInSearchList(8);
        form = personalForm();
        ((EditText) form.findViewById(R.id.ed_client_detali)).setText("Течёт кран");
        form.findViewById(R.id.btn_client_order).performClick();
        assertEquals("Укажите адрес", toast());

        form.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("address", "МОСКВА, Ленина, 5")
                .putExtra("address_city", "МОСКВА").putExtra("address_street", "Ленина").putExtra("address_house", "5"));
        ((EditText) form.findViewById(R.id.ed_client_detali)).setText("  ");
        form.findViewById(R.id.btn_client_order).performClick();
        assertEquals("Опишите, что нужно сделать", toast());
        assertTrue(form.findViewById(R.id.btn_client_order).isEnabled());
        assertEquals(0, clientOrders());
        assertTrue(server.requests("new_order").isEmpty());
    }

    @Test
    public void theAddressComesFromClientAddressAndAnAdminPastesTheCopiedMessage() {
        registerClient(7);
        masterInSearchList(8);
        Client_Vizov_Mastera form = personalForm();
        assertEquals("Сантехник: ИВАНОВ ИВАН ИВАНОВИЧ", ((TextView) form.findViewById(R.id.tv_01_client_vizov)).getText().toString());
        // A plain client without a "ddd" preference row does not see the paste button.
        assertEquals(View.INVISIBLE, form.findViewById(R.id.img_admin_insert).getVisibility());

        form.findViewById(R.id.tv_client_address).performClick();
        // The address field starts Client_Address for a result; that activity is built from the
        // recorded intent.
        Intent toAddress = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Client_Address.class.getName(), toAddress.getComponent().getClassName());
        Client_Address address = Robolectric.buildActivity(Client_Address.class, toAddress).setup().get();
        ((EditText) address.findViewById(R.id.ed_address_street)).setText("Ленина");
        ((EditText) address.findViewById(R.id.ed_address_house)).setText("5");
        address.findViewById(R.id.img_address_ok).performClick();
        // The real result code and intent of Client_Address are passed to request code 1, the same
        // path fill() imitates.
        form.onActivityResult(1, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());
        // Only street and house were typed, yet the city "МОСКВА" leads the address, matching the
        // city stored by registerClient.
        assertEquals("МОСКВА, Ленина, 5", ((TextView) form.findViewById(R.id.tv_client_address)).getText().toString());

        // A "ddd" row in DB_PREF makes the next form show the paste button. The CLIENT_* values in
        // Pref are what the button copies.
        new DBUse(null, "DB_PREF").DB_EDIT_PREF("ddd", "ООО Ремонт", 0);
        Pref.getInstance(null).setCLIENT_PHONE("9005556677");
        Pref.getInstance(null).setCLIENT_ADRESS("МОСКВА, Мира, 1");
        Pref.getInstance(null).setCLIENT_MSG("Вам назначен заказ");
        form = personalForm();
        assertEquals(View.VISIBLE, form.findViewById(R.id.img_admin_insert).getVisibility());
        // Before pasting, tv_for_client shows the device's own phone.
        assertEquals(PHONE, ((TextView) form.findViewById(R.id.tv_for_client)).getText().toString());
        // The tap replaces the phone, address and description with the three CLIENT_* values set
        // just above.
        form.findViewById(R.id.img_admin_insert).performClick();
        assertEquals("9005556677", ((TextView) form.findViewById(R.id.tv_for_client)).getText().toString());
        assertEquals("МОСКВА, Мира, 1", ((TextView) form.findViewById(R.id.tv_client_address)).getText().toString());
        assertEquals("Вам назначен заказ", ((EditText) form.findViewById(R.id.ed_client_detali)).getText().toString());
    }
}
