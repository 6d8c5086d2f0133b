/*
 * Keeps the app's settings in one shared-preferences file named "config" behind a single lazily
 * created instance, and exposes each stored value as a getter and setter pair bound to a fixed key
 * string. Most setters write through apply(), which updates the in-memory copy at once and saves
 * to disk in the background. The server address and payload setters use commit() instead, which
 * saves synchronously and returns whether the save worked. Some values are also mirrored into
 * public fields; each getter refreshes its field from the store and each setter overwrites it, so
 * a field is current only after one of those calls.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * The constructor is private, so every caller goes through getInstance or initializeInstance, and
 * the file name and open mode are chosen in one place.
 */
public class Pref {

    /**
     * Created by whichever synchronized factory method runs first; later calls reuse it, so the
     * Context passed on those later calls has no effect.
     */
    private static Pref sInstance;
    /**
     * Only the preferences handle is kept, not the Context itself; every getter and setter below
     * goes through it, so they all read and write the same "config" file.
     */
    private final SharedPreferences spref;
    /**
     * Plain in-memory value: nothing here reads it from or writes it to the store, so a change
     * lasts only as long as this instance.
     */
    public int RUN_REPEAT_ALARM = 5;

    /**
     * These two addresses are in-memory defaults only; IP_SERVER1 is the value getIP_SERVER
     * returns when no "IP_SERVER" key has been stored yet. The system property "server.ip", when
     * set, points both at another server (a test's or this machine's).
     */
    public String 	IP_SERVER1 	= System.getProperty("server.ip", "203.0.113.10");
    public String 	IP_SERVER2 		= System.getProperty("server.ip", "203.0.113.10");
    /**
     * The ports, like the addresses above, live only in memory; no getter or setter here persists
     * them.
     */
    public int SERVER_PORT_1 	= 15000;
    public int SERVER_PORT_2 	= 15051;

    /**
     * PHONE and the other mirrored fields below start as null or 0 and receive their stored value
     * only when the matching getter or setter runs, so code reading a field directly sees whatever
     * the last such call left there.
     */
    public String PHONE;/* Установка PHONE согласно настроек */
    public int REG;
    public String IP_CLIENT; /*Получение IP клиента */
    public long CODE;// код регистрации
    /**
     * The field starts at 0, but getOPERATOR falls back to 1 when the "operator" key is absent, so
     * after the first getOPERATOR call on a fresh store this field reads 1, not 0.
     */
    public int OPERATOR = 0;
    public int call;
    public String 	ADS_DATE; // Дата последней рекламы
    public int 	CHK_LOOK_EARLY;
    public int 	CHK_FOTO_MASTER; // Флаг "фото мастера" в настройках
    public int CHK_FOTO_PASSPORT;
    public int CHK_FOTO_WORK;
    public String REGION; // Регион
    /**
     * Held as a single string; nothing in this class splits it into separate words.
     */
    public String 	ED_WORDS; // Стоп-слова
    public int 	CHK_WORDS; // Флаг игнорировать заказы со стоп-словами
    public int UPDATE; // Проверить обновление
    public String CHANGED_PROFIL; // Последнее изменение профиля(ей)

    /**
     * Mirrored like the fields above, under the lowercase key "second_reg".
     */
    public int second_reg;

    private Pref(final Context context) {
        // Both branches open the same "config" file, so stored values carry across. From API level
        // 23 it opens with MODE_PRIVATE; older releases use MODE_MULTI_PROCESS, which asks the
        // platform to reload the file when another process has changed it.
        if (Build.VERSION.SDK_INT>=23) spref = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        else spref = context.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
    }

    /**
     * Same lazy creation as getInstance, without returning the instance; whichever of the two runs
     * first decides the Context the store is opened from. Both are synchronized on the class, so
     * two threads racing through either method still create only one instance.
     */
    public static synchronized void initializeInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new Pref(context);
        }
    }

    /**
     * Returns the single instance, creating it on first use; a later call with a different Context
     * still returns the instance built from the first one.
     */
    public static synchronized Pref getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new Pref(context);
        }
        return sInstance;
    }

    /**
     * Formats the current device time as two-digit day, month and four-digit year, then 24-hour
     * time with seconds, in the default time zone. A new formatter is built on each call because
     * SimpleDateFormat is not thread-safe and this one is never shared.
     */
    public String getDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * Date part only, in the same day.month.year form that getDate starts with.
     */
    public String getDate_ddMMyyyy() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * Returns an empty string when nothing is stored; as with most string getters here, empty
     * means unset.
     */
    public String getORDER_TYPE() {
        return spref.getString("ORDER_TYPE", "");
    }
    public void setORDER_TYPE(final String strvalue) {
        spref.edit().putString("ORDER_TYPE", strvalue).apply();
    }

    /**
     * Reads the store into the PHONE field before returning, so the field matches the stored value
     * after every call.
     */
    public String getPHONE() {
        PHONE = spref.getString("PHONE", "");
        return PHONE;
    }
    /**
     * The field is updated first, then the write is queued with apply(); a getPHONE call right
     * after still sees the new value, because apply() changes the in-memory map at once.
     */
    public void setPHONE(final String strvalue) {
        PHONE = strvalue;
        spref.edit().putString("PHONE", strvalue).apply();
    }

    public String getREGION() {
        REGION = spref.getString("REGION", "");
        return REGION;
    }
    public void setREGION(final String strvalue) {
        REGION = strvalue;
        spref.edit().putString("REGION", strvalue).apply();
    }

    /**
     * The fallback is the IP_SERVER1 field rather than a constant, so changing that field alters
     * the result only while no "IP_SERVER" key is stored.
     */
    public String getIP_SERVER() {
        return spref.getString("IP_SERVER", IP_SERVER1);
    }
    /**
     * Uses commit(), so the value reaches disk before this returns; the result is true only when
     * the save succeeded, letting the caller react to a failed write.
     */
    public boolean setIP_SERVER(final String strvalue) {
        return spref.edit().putString("IP_SERVER", strvalue).commit();
    }

    public String getIP_CLIENT() {
        IP_CLIENT = spref.getString("IP_CLIENT", "");
        return IP_CLIENT;
    }
    public void setIP_CLIENT(final String strvalue) {
        IP_CLIENT = strvalue;
        spref.edit().putString("IP_CLIENT", strvalue).apply();
    }

    /**
     * Read with getLong and 0 as the default, so 0 means no code is stored; the key must always be
     * read as a long, because SharedPreferences throws ClassCastException when a stored long is
     * read with getInt.
     */
    public long getCODE() {
        CODE = spref.getLong("CODE", 0);
        return CODE;
    }
    public void setCODE(final long longvalue) {
        CODE = longvalue;
        spref.edit().putLong("CODE", longvalue).apply();
    }

    /**
     * 0 when the "REG" key is absent.
     */
    public int getREG() {
        REG = spref.getInt("REG", 0);
        return REG;
    }
    public void setREG(final int intvalue) {
        REG = intvalue;
        spref.edit().putInt("REG", intvalue).apply();
    }

    public int getCall() {
        call = spref.getInt("call", 0);
        return call;
    }
    public void setCall(final int intvalue) {
        call = intvalue;
        spref.edit().putInt("call", intvalue).apply();
    }

    public int getSecond_Reg() {
        second_reg = spref.getInt("second_reg", 0);
        return second_reg;
    }
    public void setSecond_Reg(final int intvalue) {
        second_reg = intvalue;
        spref.edit().putInt("second_reg", intvalue).apply();
    }

    /**
     * The key is lowercase "operator", unlike the field and method names; renaming it would leave
     * existing stored values unread and every read would return the default 1.
     */
    public int getOPERATOR() {
        OPERATOR = spref.getInt("operator", 1);
        return OPERATOR;
    }
    public void setOPERATOR(final int intvalue) {
        OPERATOR = intvalue;
        spref.edit().putInt("operator", intvalue).apply();
    }

    /**
     * On a fresh store this returns a fixed day.month.year default rather than an empty string.
     */
    public String getADS_DATE() {
        ADS_DATE = spref.getString("ADS_DATE", "13.12.2018");
        return ADS_DATE;
    }
    public void setADS_DATE(final String strvalue) {
        ADS_DATE = strvalue;
        spref.edit().putString("ADS_DATE", strvalue).apply();
    }

    /**
     * Stored as an int, 0 when absent; the store keeps whatever int is passed, so nothing here
     * limits these flags to 0 and 1.
     */
    public int getCHK_FOTO_MASTER() {
        CHK_FOTO_MASTER = spref.getInt("CHK_FOTO_MASTER", 0);
        return CHK_FOTO_MASTER;
    }
    public void setCHK_FOTO_MASTER(final int intvalue) {
        CHK_FOTO_MASTER = intvalue;
        spref.edit().putInt("CHK_FOTO_MASTER", intvalue).apply();
    }

    public int getCHK_FOTO_PASSPORT() {
        CHK_FOTO_PASSPORT = spref.getInt("CHK_FOTO_PASSPORT", 0);
        return CHK_FOTO_PASSPORT;
    }
    public void setCHK_FOTO_PASSPORT(final int intvalue) {
        CHK_FOTO_PASSPORT = intvalue;
        spref.edit().putInt("CHK_FOTO_PASSPORT", intvalue).apply();
    }

    public int getCHK_FOTO_WORK() {
        CHK_FOTO_WORK = spref.getInt("CHK_FOTO_WORK", 0);
        return CHK_FOTO_WORK;
    }
    public void setCHK_FOTO_WORK(final int intvalue) {
        CHK_FOTO_WORK = intvalue;
        spref.edit().putInt("CHK_FOTO_WORK", intvalue).apply();
    }

    public int getCHK_LOOK_EARLY() {
        CHK_LOOK_EARLY = spref.getInt("CHK_LOOK_EARLY", 0);
        return CHK_LOOK_EARLY;
    }
    public void setCHK_LOOK_EARLY(final int intvalue) {
        CHK_LOOK_EARLY = intvalue;
        spref.edit().putInt("CHK_LOOK_EARLY", intvalue).apply();
    }

    public int getCHK_WORDS() {
        CHK_WORDS = spref.getInt("CHK_WORDS", 0);
        return CHK_WORDS;
    }
    public void setCHK_WORDS(final int intvalue) {
        CHK_WORDS = intvalue;
        spref.edit().putInt("CHK_WORDS", intvalue).apply();
    }

    public String getED_WORDS() {
        ED_WORDS = spref.getString("ED_WORDS", "");
        return ED_WORDS;
    }
    public void setED_WORDS(final String strvalue) {
        ED_WORDS = strvalue;
        spref.edit().putString("ED_WORDS", strvalue).apply();
    }

    public int getUPDATE() {
        UPDATE = spref.getInt("UPDATE", 0);
        return UPDATE;
    }
    public void setUPDATE(final int intvalue) {
        UPDATE = intvalue;
        spref.edit().putInt("UPDATE", intvalue).apply();
    }

    /**
     * Stored under the lowercase key "changed_profil" and mirrored into CHANGED_PROFIL like the
     * other fields.
     */
    public String getCHANGED_PROFIL() {
    	CHANGED_PROFIL = spref.getString("changed_profil", "");
        return CHANGED_PROFIL;
    }
    public void setCHANGED_PROFIL(final String strvalue) {
        CHANGED_PROFIL = strvalue;
        spref.edit().putString("changed_profil", strvalue).apply();
    }

    /**
     * Each of the ten chk getters returns a boxed Boolean, false when its key is absent.
     */
    public Boolean getCHK1() {
        return spref.getBoolean("chk1", false);
    }
    /**
     * The parameter is boxed but putBoolean takes a primitive, so passing null throws
     * NullPointerException on unboxing before anything is written; the other chk setters share
     * this rule.
     */
    public void setCHK1(final Boolean bolvalue) {
        spref.edit().putBoolean("chk1", bolvalue).apply();
    }

    public Boolean getCHK2() {
        return spref.getBoolean("chk2", false);
    }
    public void setCHK2(final Boolean bolvalue) {
        spref.edit().putBoolean("chk2", bolvalue).apply();
    }

    public Boolean getCHK3() {
        return spref.getBoolean("chk3", false);
    }
    public void setCHK3(final Boolean bolvalue) {
        spref.edit().putBoolean("chk3", bolvalue).apply();
    }

    public Boolean getCHK4() {
        return spref.getBoolean("chk4", false);
    }
    public void setCHK4(final Boolean bolvalue) {
        spref.edit().putBoolean("chk4", bolvalue).apply();
    }

    public Boolean getCHK5() {
        return spref.getBoolean("chk5", false);
    }
    public void setCHK5(final Boolean bolvalue) {
        spref.edit().putBoolean("chk5", bolvalue).apply();
    }

    public Boolean getCHK6() {
        return spref.getBoolean("chk6", false);
    }
    public void setCHK6(final Boolean bolvalue) {
        spref.edit().putBoolean("chk6", bolvalue).apply();
    }

    public Boolean getCHK7() {
        return spref.getBoolean("chk7", false);
    }
    public void setCHK7(final Boolean bolvalue) {
        spref.edit().putBoolean("chk7", bolvalue).apply();
    }

    public Boolean getCHK8() {
        return spref.getBoolean("chk8", false);
    }
    public void setCHK8(final Boolean bolvalue) {
        spref.edit().putBoolean("chk8", bolvalue).apply();
    }

    public Boolean getCHK9() {
        return spref.getBoolean("chk9", false);
    }
    public void setCHK9(final Boolean bolvalue) {
        spref.edit().putBoolean("chk9", bolvalue).apply();
    }

    public Boolean getCHK10() {
        return spref.getBoolean("chk10", false);
    }
    public void setCHK10(final Boolean bolvalue) {
        spref.edit().putBoolean("chk10", bolvalue).apply();
    }

    /**
     * The ten cost and ten text slots below are independent string keys numbered 1 to 10; each
     * returns an empty string when unset and stores whatever text it is given, with no parsing or
     * validation here.
     */
    public String getEd_spec_cost1() {
        return spref.getString("ed_spec_cost1", "");
    }
    public void setEd_spec_cost1(final String strvalue) {
        spref.edit().putString("ed_spec_cost1", strvalue).apply();
    }

    public String getEd_spec_cost2() {
        return spref.getString("ed_spec_cost2", "");
    }
    public void setEd_spec_cost2(final String strvalue) {
        spref.edit().putString("ed_spec_cost2", strvalue).apply();
    }

    public String getEd_spec_cost3() {
        return spref.getString("ed_spec_cost3", "");
    }
    public void setEd_spec_cost3(final String strvalue) {
        spref.edit().putString("ed_spec_cost3", strvalue).apply();
    }

    public String getEd_spec_cost4() {
        return spref.getString("ed_spec_cost4", "");
    }
    public void setEd_spec_cost4(final String strvalue) {
        spref.edit().putString("ed_spec_cost4", strvalue).apply();
    }

    public String getEd_spec_cost5() {
        return spref.getString("ed_spec_cost5", "");
    }
    public void setEd_spec_cost5(final String strvalue) {
        spref.edit().putString("ed_spec_cost5", strvalue).apply();
    }

    public String getEd_spec_cost6() {
        return spref.getString("ed_spec_cost6", "");
    }
    public void setEd_spec_cost6(final String strvalue) {
        spref.edit().putString("ed_spec_cost6", strvalue).apply();
    }

    public String getEd_spec_cost7() {
        return spref.getString("ed_spec_cost7", "");
    }
    public void setEd_spec_cost7(final String strvalue) {
        spref.edit().putString("ed_spec_cost7", strvalue).apply();
    }

    public String getEd_spec_cost8() {
        return spref.getString("ed_spec_cost8", "");
    }
    public void setEd_spec_cost8(final String strvalue) {
        spref.edit().putString("ed_spec_cost8", strvalue).apply();
    }

    public String getEd_spec_cost9() {
        return spref.getString("ed_spec_cost9", "");
    }
    public void setEd_spec_cost9(final String strvalue) {
        spref.edit().putString("ed_spec_cost9", strvalue).apply();
    }

    public String getEd_spec_cost10() {
        return spref.getString("ed_spec_cost10", "");
    }
    public void setEd_spec_cost10(final String strvalue) {
        spref.edit().putString("ed_spec_cost10", strvalue).apply();
    }

    /**
     * Text slots numbered 1 to 10, kept under keys separate from the cost slots with the same
     * number; nothing here checks the two together.
     */
    public String getEd_spec_text1() {
        return spref.getString("ed_spec_text1", "");
    }
    public void setEd_spec_text1(final String strvalue) {
        spref.edit().putString("ed_spec_text1", strvalue).apply();
    }

    public String getEd_spec_text2() {
        return spref.getString("ed_spec_text2", "");
    }
    public void setEd_spec_text2(final String strvalue) {
        spref.edit().putString("ed_spec_text2", strvalue).apply();
    }

    public String getEd_spec_text3() {
        return spref.getString("ed_spec_text3", "");
    }
    public void setEd_spec_text3(final String strvalue) {
        spref.edit().putString("ed_spec_text3", strvalue).apply();
    }

    public String getEd_spec_text4() {
        return spref.getString("ed_spec_text4", "");
    }
    public void setEd_spec_text4(final String strvalue) {
        spref.edit().putString("ed_spec_text4", strvalue).apply();
    }

    public String getEd_spec_text5() {
        return spref.getString("ed_spec_text5", "");
    }
    public void setEd_spec_text5(final String strvalue) {
        spref.edit().putString("ed_spec_text5", strvalue).apply();
    }

    public String getEd_spec_text6() {
        return spref.getString("ed_spec_text6", "");
    }
    public void setEd_spec_text6(final String strvalue) {
        spref.edit().putString("ed_spec_text6", strvalue).apply();
    }

    public String getEd_spec_text7() {
        return spref.getString("ed_spec_text7", "");
    }
    public void setEd_spec_text7(final String strvalue) {
        spref.edit().putString("ed_spec_text7", strvalue).apply();
    }

    public String getEd_spec_text8() {
        return spref.getString("ed_spec_text8", "");
    }
    public void setEd_spec_text8(final String strvalue) {
        spref.edit().putString("ed_spec_text8", strvalue).apply();
    }

    public String getEd_spec_text9() {
        return spref.getString("ed_spec_text9", "");
    }
    public void setEd_spec_text9(final String strvalue) {
        spref.edit().putString("ed_spec_text9", strvalue).apply();
    }

    public String getEd_spec_text10() {
        return spref.getString("ed_spec_text10", "");
    }
    public void setEd_spec_text10(final String strvalue) {
        spref.edit().putString("ed_spec_text10", strvalue).apply();
    }

    /**
     * Stored as an int with 0 for absent, so callers cannot tell a stored 0 from no value.
     */
    public int getBK_TYPE() {
        return spref.getInt("BK_TYPE", 0);
    }
    public void setBK_TYPE(final int intvalue) {
        spref.edit().putInt("BK_TYPE", intvalue).apply();
    }

    public int getBK_COST() {
        return spref.getInt("BK_COST", 0);
    }
    public void setBK_COST(final int intvalue) {
        spref.edit().putInt("BK_COST", intvalue).apply();
    }

    public String getBK_NUMBER_PAY() {
        return spref.getString("BK_NUMBER_PAY", "");
    }
    public void setBK_NUMBER_PAY(final String strvalue) {
        spref.edit().putString("BK_NUMBER_PAY", strvalue).apply();
    }

    public String getBK_TEXT_PRO() {
        return spref.getString("BK_TEXT_PRO", "");
    }
    public void setBK_TEXT_PRO(final String strvalue) {
        spref.edit().putString("BK_TEXT_PRO", strvalue).apply();
    }

    public String getBK_TEXT_UP() {
        return spref.getString("BK_TEXT_UP", "");
    }
    public void setBK_TEXT_UP(final String strvalue) {
        spref.edit().putString("BK_TEXT_UP", strvalue).apply();
    }

    /**
     * The caller supplies the fallback, so the result for an unset key depends on the argument;
     * passing null returns null.
     */
    public String getBefore_get_up_date(String default_date) {
    	return spref.getString("before_get_up_date", default_date);
    }
    public void setBefore_get_up_date(final String strvalue) {
    	spref.edit().putString("before_get_up_date", strvalue).apply();
    }

    /**
     * false when the key is absent.
     */
    public Boolean getConfirm_get_up() {
        return spref.getBoolean("confirm_get_up", false);
    }
    public void setConfirm_get_up(final Boolean bolvalue) {
    	spref.edit().putBoolean("confirm_get_up", bolvalue).apply();
    }

    public String getConfirm_get_up_date() {
    	return spref.getString("confirm_get_up_date", "");
    }
    public void setConfirm_get_up_date(final String strvalue) {
    	spref.edit().putString("confirm_get_up_date", strvalue).apply();
    }

    public String getRating() {
        return spref.getString("rating", "");
    }
    public void setRating(final String strvalue) {
    	spref.edit().putString("rating", strvalue).apply();
    }

    /**
     * Defaults to -1 rather than 0, so callers can tell a value that was never stored from a
     * stored 0.
     */
    public int getBlock_unblock() {
        return spref.getInt("block_unblock", -1);
    }
    public void setBlock_unblock(final int intvalue) {
    	spref.edit().putInt("block_unblock", intvalue).apply();
    }

    /**
     * Increment is the caller's job: read with getCount_view, add, and write back with
     * setCount_view.
     */
    public int getCount_view() {
        return spref.getInt("count_view", 0);
    }
    public void setCount_view(final int intvalue) {
    	spref.edit().putInt("count_view", intvalue).apply();
    }

    public String getDate_last_view() {
        return spref.getString("date_last_view", "");
    }
    public void setDate_last_view(final String strvalue) {
    	spref.edit().putString("date_last_view", strvalue).apply();
    }

    public String getCHECK_PAY() {
        return spref.getString("check_pay", "");
    }
    public void setCHECK_PAY(final String strvalue) {
    	spref.edit().putString("check_pay", strvalue).apply();
    }

    public int getSHOW_STAT_COUNT() {
        return spref.getInt("SHOW_STAT_COUNT", 0);
    }
    public void setSHOW_STAT_COUNT(final int intvalue) {
    	spref.edit().putInt("SHOW_STAT_COUNT", intvalue).apply();
    }

    public int getVISIBLE_OR_NOT() {
        return spref.getInt("VISIBLE_OR_NOT", 0);
    }
    public void setVISIBLE_OR_NOT(final int intvalue) {
    	spref.edit().putInt("VISIBLE_OR_NOT", intvalue).apply();
    }

    /**
     * SEND_PHONE and the two sound keys below are ints that read 0 when absent.
     */
    public int getSEND_PHONE() {
        return spref.getInt("SEND_PHONE", 0);
    }
    public void setSEND_PHONE(final int intvalue) {
    	spref.edit().putInt("SEND_PHONE", intvalue).apply();
    }

    public int getSOUND_MSG() {
        return spref.getInt("SOUND_MSG", 0);
    }
    public void setSOUND_MSG(final int intvalue) {
    	spref.edit().putInt("SOUND_MSG", intvalue).apply();
    }

    public int getSOUND_ORDER() {
        return spref.getInt("SOUND_ORDER", 0);
    }
    public void setSOUND_ORDER(final int intvalue) {
    	spref.edit().putInt("SOUND_ORDER", intvalue).apply();
    }

    public int getCount_msg() {
        return spref.getInt("count_msg", 0);
    }
    public void setCount_msg(final int intvalue) {
    	spref.edit().putInt("count_msg", intvalue).apply();
    }

    public String getBEGIN_DATE_UP() {
    	return spref.getString("BEGIN_DATE_UP", "");
    }
    public void setBEGIN_DATE_UP(final String strvalue) {
    	spref.edit().putString("BEGIN_DATE_UP", strvalue).apply();
    }

    /**
     * The id, written in decimal, serves as both key and value, so the store acts as a set of seen
     * ids: after set_ID_NEW_Order(42) the key "42" holds 42, get_ID_NEW_Order(42) returns 42 and
     * get_ID_NEW_Order(7) returns 0. An id of 0 returns 0 whether or not it was stored.
     */
    public int get_ID_NEW_Order(final int id) {
    	return spref.getInt(""+id, 0);
    }
    /**
     * Each call adds one key that no method here removes; these numeric keys cannot clash with the
     * named keys in this class, all of which contain letters.
     */
    public void set_ID_NEW_Order(final int id) {
    	spref.edit().putInt(""+id, id).apply();
    }

    public int get_FLAG_TEST_ORDER() {
    	return spref.getInt("FLAG_TEST_ORDER", 0);
    }
    public void set_FLAG_TEST_ORDER(final int intvalue) {
    	spref.edit().putInt("FLAG_TEST_ORDER", intvalue).apply();
    }
    public int get_FLAG_PROFIL_EXISTS() {
    	return spref.getInt("FLAG_PROFIL_EXISTS", 0);
    }
    public void set_FLAG_PROFIL_EXISTS(final int intvalue) {
    	spref.edit().putInt("FLAG_PROFIL_EXISTS", intvalue).apply();
    }

    /**
     * Date.getMonth() counts from 0, hence the +1 to get 1 through 12 in the default time zone;
     * January maps to 1, May to 2, September to 3 and every other month to 0. For a day in May,
     * getMonth() gives 4, month becomes 5 and the result is 2. The store is not read.
     */
    public int get_AKCIY() {
        int AKCIYIY;
        Date date = new Date();
        int month = date.getMonth()+1;
        if      (month==1) AKCIYIY=1;  /* Январь */
        else if (month==5) AKCIYIY=2;  /* Май */
        else if (month==9) AKCIYIY=3;  /* Сентябрь */
        else AKCIYIY=0;
        return AKCIYIY;
    }

    public int getSETTINGS_CHECK() {
    	return spref.getInt("SETTINGS_CHECK", 0);
    }
    public void setSETTINGS_CHECK(final int intvalue) {
    	spref.edit().putInt("SETTINGS_CHECK", intvalue).apply();
    }

    public int getTYPE_REG() {
        return spref.getInt("TYPE_REG", 0);
    }
    public void setTYPE_REG(final int intvalue) {
    	spref.edit().putInt("TYPE_REG", intvalue).apply();
    }

    /**
     * Falls back to a fixed string when unset, so the result is not empty on a fresh store.
     */
    public String getROBOT_PHONE() {
        return spref.getString("ROBOT_PHONE", "-10210");
    }
    public void setROBOT_PHONE(final String strvalue) {
    	spref.edit().putString("ROBOT_PHONE", strvalue).apply();
    }

    public int getALARM_START() {
        return spref.getInt("ALARM_START", 0);
    }
    public void setALARM_START(final int intvalue) {
    	spref.edit().putInt("ALARM_START", intvalue).apply();
    }

    /**
     * Defaults to "yes" instead of an empty string, so an unset key reads the same as a stored
     * "yes".
     */
    public String getBONUS_SHOW() {
        return spref.getString("BONUS_SHOW", "yes");
    }
    public void setBONUS_SHOW(final String strvalue) {
    	spref.edit().putString("BONUS_SHOW", strvalue).apply();
    }

    /**
     * Defaults to 10 when unset, unlike most int keys here, which default to 0.
     */
    public int getBONUS_COUNT_REKLAM() {
        return spref.getInt("BONUS_COUNT_REKLAM", 10);
    }
    public void setBONUS_COUNT_REKLAM(final int intvalue) {
        spref.edit().putInt("BONUS_COUNT_REKLAM", intvalue).apply();
    }

    public String getCLIENT_PHONE() {
        return spref.getString("CLIENT_PHONE", "");
    }
    public void setCLIENT_PHONE(final String strvalue) {
        spref.edit().putString("CLIENT_PHONE", strvalue).apply();
    }

    public String getCLIENT_ADRESS() {
        return spref.getString("CLIENT_ADRESS", "");
    }
    public void setCLIENT_ADRESS(final String strvalue) {
        spref.edit().putString("CLIENT_ADRESS", strvalue).apply();
    }

    public String getCLIENT_MSG() {
        return spref.getString("CLIENT_MSG", "");
    }
    public void setCLIENT_MSG(final String strvalue) {
        spref.edit().putString("CLIENT_MSG", strvalue).apply();
    }

    /**
     * When "PAYLOAD_10" is absent, each call returns a new random UUID without storing it, so two
     * calls can differ until setPAYLOAD_10 saves a value; a caller that needs the same value later
     * has to write back the one it received. The other payload getters behave the same under their
     * own keys.
     */
    public String getPAYLOAD_10() {
        return spref.getString("PAYLOAD_10", UUID.randomUUID().toString());
    }
    /**
     * commit() writes synchronously and returns true only when the save succeeded; the other
     * payload setters do the same under their own keys.
     */
    public boolean setPAYLOAD_10(final String strvalue) {
        return spref.edit().putString("PAYLOAD_10", strvalue).commit();
    }

    public String getPAYLOAD_20() {
        return spref.getString("PAYLOAD_20", UUID.randomUUID().toString());
    }
    public boolean setPAYLOAD_20(final String strvalue) {
        return spref.edit().putString("PAYLOAD_20", strvalue).commit();
    }

    public String getPAYLOAD_30() {
        return spref.getString("PAYLOAD_30", UUID.randomUUID().toString());
    }
    public boolean setPAYLOAD_30(final String strvalue) {
        return spref.edit().putString("PAYLOAD_30", strvalue).commit();
    }

    public String getPAYLOAD_40() {
        return spref.getString("PAYLOAD_40", UUID.randomUUID().toString());
    }
    public boolean setPAYLOAD_40(final String strvalue) {
        return spref.edit().putString("PAYLOAD_40", strvalue).commit();
    }

    public String getPAYLOAD_50() {
        return spref.getString("PAYLOAD_50", UUID.randomUUID().toString());
    }
    public boolean setPAYLOAD_50(final String strvalue) {
        return spref.edit().putString("PAYLOAD_50", strvalue).commit();
    }

    public String getPAYLOAD_60() {
        return spref.getString("PAYLOAD_60", UUID.randomUUID().toString());
    }
    public boolean setPAYLOAD_60(final String strvalue) {
        return spref.edit().putString("PAYLOAD_60", strvalue).commit();
    }

    public String getPAYLOAD_70() {
        return spref.getString("PAYLOAD_70", UUID.randomUUID().toString());
    }
    public boolean setPAYLOAD_70(final String strvalue) {
        return spref.edit().putString("PAYLOAD_70", strvalue).commit();
    }

    public String getPAYLOAD_80() {
        return spref.getString("PAYLOAD_80", UUID.randomUUID().toString());
    }
    public boolean setPAYLOAD_80(final String strvalue) {
        return spref.edit().putString("PAYLOAD_80", strvalue).commit();
    }

    public String getPAYLOAD_90() {
        return spref.getString("PAYLOAD_90", UUID.randomUUID().toString());
    }
    public boolean setPAYLOAD_90(final String strvalue) {
        return spref.edit().putString("PAYLOAD_90", strvalue).commit();
    }

    public String getPAYLOAD_100() {
        return spref.getString("PAYLOAD_100", UUID.randomUUID().toString());
    }
    public boolean setPAYLOAD_100(final String strvalue) {
        return spref.edit().putString("PAYLOAD_100", strvalue).commit();
    }

    public String getPAYLOAD_101() {
        return spref.getString("PAYLOAD_101", UUID.randomUUID().toString());
    }
    public boolean setPAYLOAD_101(final String strvalue) {
        return spref.edit().putString("PAYLOAD_101", strvalue).commit();
    }

    /**
     * The PRO variants follow the same pattern under separate keys, so a value stored for one
     * never answers a read of the other.
     */
    public String getPAYLOADPRO_10() {
    	return spref.getString("PAYLOADPRO_10", UUID.randomUUID().toString());
    }
    public boolean setPAYLOADPRO_10(final String strvalue) {
    	return spref.edit().putString("PAYLOADPRO_10", strvalue).commit();
    }

    public String getPAYLOADPRO_20() {
    	return spref.getString("PAYLOADPRO_20", UUID.randomUUID().toString());
    }
    public boolean setPAYLOADPRO_20(final String strvalue) {
    	return spref.edit().putString("PAYLOADPRO_20", strvalue).commit();
    }

    public String getPAYLOADPRO_30() {
    	return spref.getString("PAYLOADPRO_30", UUID.randomUUID().toString());
    }
    public boolean setPAYLOADPRO_30(final String strvalue) {
    	return spref.edit().putString("PAYLOADPRO_30", strvalue).commit();
    }

    public String getPAYLOADPRO_60() {
    	return spref.getString("PAYLOADPRO_60", UUID.randomUUID().toString());
    }
    public boolean setPAYLOADPRO_60(final String strvalue) {
    	return spref.edit().putString("PAYLOADPRO_60", strvalue).commit();
    }

}
