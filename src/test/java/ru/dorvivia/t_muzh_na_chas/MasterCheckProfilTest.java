/*
 * Tests the screen that shows a master where their own profile appears in the client search. The
 * server is seeded with masters before launch. Each test waits for the progress view to turn
 * INVISIBLE, which marks the reply as handled. It then checks the request parameters the server
 * recorded, the static Master_Check_Profil.box_master list and the rendered list row. A row click
 * opens the client's master card with an index into box_master.
 */
package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvivia.t_muzh_na_chas.MasterMainTest.PHONE;
import static ru.dorvivia.t_muzh_na_chas.MasterMainTest.registerMaster;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.Backend;

public class MasterCheckProfilTest extends AppTestBase {

    @Test
    public void showsThePositionAndTheRowAsClientsSeeIt() throws Exception {
        // another master is raised above ours in the same service and city
        server.addUser("9160000001", "master", "МОСКВА", "77");
        server.addMaster("9160000001", "СИДОРОВ", "СИДОР", 1, "300");
        // The raise puts this other master ahead of ours, so ours is ranked second.
        server.grantRaise("9160000001", 10);
        registerMaster();
        Backend.Master m = server.addMaster(PHONE, "ИВАНОВ", "ИВАН", 1, "500");
        m.about = "Электрика под ключ";
        Pref.getInstance(null).setCHK2(true);

        Master_Check_Profil a = Robolectric.buildActivity(Master_Check_Profil.class).setup().get();
        waitUntil(() -> a.findViewById(R.id.progress_get).getVisibility() == View.INVISIBLE);

        assertEquals(1, server.requests("check_profil_master").get(0).getInt("service_id"));
        assertEquals(m.idReg, server.requests("check_profil_master").get(0).getInt("id_REG"));
        // There are two masters in service 1 in Moscow, and the raised one comes first, so ours is
        // shown as 2 of 2.
        assertEquals("2 из 2", text(a, R.id.tv_position_master));
        // Only our own master is kept in box_master, even though the position counts both masters.
        assertEquals(1, Master_Check_Profil.box_master.size());
        ListView lv = a.findViewById(R.id.lv_choose);
        // populateItems makes the ListView create its child views, so getChildAt(0) returns a row.
        shadowOf(lv).populateItems();
        View row = lv.getChildAt(0);
        // The row's number label carries the rank, 2, rather than the list index 0.
        assertEquals("2.", ((TextView) row.findViewById(R.id.tv_id_n)).getText().toString());
        assertEquals("ИВАНОВ", ((TextView) row.findViewById(R.id.tv_choose_surname)).getText().toString());
        assertEquals("500", ((TextView) row.findViewById(R.id.tv_choose_cost)).getText().toString());

        lv.performItemClick(row, 0, 0);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Client_Choose_Master.class.getName(), i.getComponent().getClassName());
        // The started card gets master_check_profil set to 1. Its id extra is an index into
        // box_master, which resolves back to our master's idReg below.
        assertEquals(1, i.getIntExtra("master_check_profil", 0));
        assertEquals(m.idReg, Master_Check_Profil.box_master.get(i.getIntExtra("id", -1)).id_master);
    }

    @Test
    public void aHiddenProfileIsNotFound() throws Exception {
        registerMaster();
        // With visibleOrNot set to 1, the server's search leaves this profile out.
        server.addMaster(PHONE, "ИВАНОВ", "ИВАН", 0, "500").visibleOrNot = 1;
        Pref.getInstance(null).setCHK1(true);

        Master_Check_Profil a = Robolectric.buildActivity(Master_Check_Profil.class).setup().get();
        waitUntil(() -> a.findViewById(R.id.progress_get).getVisibility() == View.INVISIBLE);

        assertEquals("Ваш профиль не найден в поиске Клиента, возможно он скрыт, заблокирован или не сохранен.", toast());
        assertEquals(0, Master_Check_Profil.box_master.size());
        // No rank is found, so the position label stays empty and box_master holds nothing.
        assertEquals("", text(a, R.id.tv_position_master));
    }
}
