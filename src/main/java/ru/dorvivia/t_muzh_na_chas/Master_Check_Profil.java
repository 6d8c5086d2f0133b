package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;

import java.util.ArrayList;

public class Master_Check_Profil extends Activity {

	static ArrayList<ClientGetMaster> box_master = new ArrayList<>();
}
