package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;

public class Map_Google extends Activity {
}
