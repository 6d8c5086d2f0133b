package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;

public class Client_Vizov_Mastera extends Activity {
}
