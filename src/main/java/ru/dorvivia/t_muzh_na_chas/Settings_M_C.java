package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;

public class Settings_M_C extends Activity {
}
