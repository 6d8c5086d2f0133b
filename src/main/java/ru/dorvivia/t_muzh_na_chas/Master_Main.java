/*
 * Runs the main screen for the master role. On start it collapses or shows the banner, company and
 * bonus rows, loads city, region, registration id and profile type from the first DB_PREF row,
 * then takes one of three paths: an exit-only dialog, a profile sync, or a statistics request.
 * Network requests run in two AsyncTask inner classes. Each opens a socket to the stored server
 * address, writes one UTF string of JSON and reads one UTF reply, which answer() or
 * MySyncData.onPostExecute then applies on the UI thread. The field send_to_server tells the retry
 * code which request to rebuild, and repeat counts failed attempts across both task classes.
 * Dialogs 8, 9, 26 and 40 share button ids, so onClick tells them apart through dialog_FLAG; a
 * countdown timer started from SETTINGS_CHECK opens dialog 40.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.yandex.mobile.ads.banner.BannerAdView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class Master_Main extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Every one of these buttons gets this activity as its click listener in onCreate, so each
     * press ends up in onClick and is dispatched there by view id.
     */
    Button btn_profil_m, btn_change_profil_m, btn_activ_order_m, btn_history_order_m, btn_check_profil, btn_getup_profil,
            btn_PRO_status, btn_message, btn_free_up, btn_notfree_up, btn_m_other;

    /**
     * Set to this activity in onCreate before any Pref or DBUse call, because those calls take it
     * as their context.
     */
    Context ctx;

    ImageView img_menu_m, img_exit_m, img_help, img_help1, img_oceniti, img_share_link, img_settings_m, img_banner,
            img_instagram, img_telegram, img_vopros_m;

    /**
     * Reassigned each time onCreateDialog builds a dialog, so these always point at the views of
     * the most recently built dialog.
     */
    ImageView img_dialog, img_dialog2;
    Button dialog_btn_cansel, dialog_btn_next, dialog_btn_later2, dialog_btn_chk_now2;
    CheckBox dialog_chk_remind2;
    TextView tv_dialog_title, tv_dialog_text, tv_dialog_title2, tv_dialog_text2, tv_free_up;
    /**
     * Counts taps on the menu icon. An odd count means the menu is open and the hint row is
     * collapsed; an even count reverses that. For example, the first tap gives 1 and opens the
     * menu, and the second gives 2 and closes it.
     */
    int menuToggleCount = 0;

    /**
     * Made visible when a request is started and hidden again in answer() or
     * MySyncData.onPostExecute.
     */
    ProgressBar progress_m;
    TextView tv_for_progress_m, tv_count_m, tv_status_PRO, tv_podskazka, tv_main_company_name;

    LinearLayout menu_m, lay_main_podskazka, lay_main_company_name;
    /**
     * These layout params are kept as fields so onClick and CHECK_CLIENT_ADMIN can change their
     * heights later and apply them again with setLayoutParams.
     */
    LinearLayout.LayoutParams menu_m_param, lay_main_podskazka_param, lay_main_company_name_param;

    BannerAdView banner_ad_3_m;
    LinearLayout.LayoutParams banner_ll_param;
    LinearLayout banner_ll, yandex_banner_ll;
    LinearLayout.LayoutParams yandex_banner_ll_param;

    /**
     * Set to an empty string in onCreate; a banner click opens it as a URI only when the stored
     * promo value is 0.
     */
    String banner_link;

    long A_First_CODE;
    /**
     * A_First_TYPE starts as the DB_PREF value. profil_change sets it to "client", and a sync
     * reply may overwrite it with the server's type.
     */
    String A_First_PHONE, A_First_TYPE, A_First_IP_CLIENT, A_First_IP_SERVER, A_First_CITY, A_First_REGION_CODE, CHANGED_PROFIL;

    /**
     * Stays 0 when DB_PREF has no row; a 0 value sends onCreate into the sync or exit-dialog path,
     * and answer() shows dialog 8 whenever it is still 0.
     */
    int A_First_id_REG;
    int PORT_SERVER = 15000;
    /**
     * Id of the last dialog built by onCreateDialog. Dialogs 8, 9 and 26 inflate the same layout
     * with the same button ids, so onClick reads this value to decide what the cancel and next
     * buttons mean.
     */
    int dialog_FLAG;
    /**
     * Hint texts. The displayed number is the index plus one; with these 37 entries, index 0 shows
     * as "1." and index 36 shows as "37.".
     */
    String[] data = {
            "Рекомендуем заполнять свой профиль Мастера как можно подробнее. Чем ПОЛНЕЕ и КАЧЕСТВЕННЕЕ заполнен профиль, тем больше шансов, что Клиент обратит на Вас внимание",
            "Если Ваш профиль просматривался Клиентом хотя бы один раз, у Вас в профиле под строкой \"Статус\" откроется строка статистики количества просмотров профиля",
            "Вы можете посмотреть как отображается Ваш профиль для Клиентов в меню \"Проверить профиль\" и его позицию в списке поиска Клиента",
            "После поднятия профиля - он будет отображаться первым в списке поиска Клиента, пока не закончится срок поднятия или другой Мастер не поднимет свой профиль",
            "За ЛОЖНОЕ информирование об оплате по поднятию профиля - профиль блокируется системой",
            "За ЛОЖНОЕ информирование об оплате по приобретению PRO-статуса - профиль может быть удален системой без возможности восстановления",
            "Поднятие профиля - это дополнительная услуга за символическую плату для поддержания проекта, поскольку никакой комиссии за заказы мы не берем",
            "Подтверждать оплату PRO-статуса можно не чаще 1 раза в 15 минут",
            "Вы не можете получать сообщения для \"Мастера\", когда сменили профиль на \"Клиента\", поэтому не забывайте оставлять нужный профиль активным перед закрытием приложения",
            "Вы не можете получать сообщения для \"Клиента\", когда сменили профиль на \"Мастер\", поэтому не забывайте оставлять нужный профиль активным перед закрытием приложения",
            "Загруженное фото паспорта доступно только модератору для проверки, Клиент при этом видит только текст - \"Паспорт проверен: Да/Нет\"",
            "Если будет загружено некорректное фото паспорта - оно будет удалено на сервере, а Клиенты будут знать, что фото паспорта у Вас не проверено",
            "Вы не можете делать заказ самому себе",
            "Если изменить город и регион в профиле \"Клиент\", то он автоматически поменяется и для профиля \"Мастер\", и наоборот.",
            "Если Вы неверно указали город/регион при регистрации, его можно изменить в меню \"Мой профиль\"",
            "Если Вы сами желаете вызвать себе Мастера, то просто смените свой профиль на \"Клиент\" через Меню->\"Сменить профиль\" и сделайте заказ нужной услуги",
            "Если Вам поступило SMS о заказе, но Вы не запустили приложение втечение 10минут и не приняли его, то Клиент вправе открыть доступ к заказу всем активным Мастерам и выбрать любого подходящего для него",
            "Если Вам поступил заказ и Вы не вышли на связь с Клиентом втечение 12 часов после уведомления, то Клиент в праве оставить негативный отзыв о Вас",
            "Если Вы не можете взять в работу полученный заказ (по любой причине), то сообщите об этом Клиенту, в противном случае Клиент в праве оставить о Вас негативный отзыв",
            "В меню \"Текущие заказы\" заказы появляются только в том случаи, если Клиент создал заказ именно Вам или, если Клиент сделал заказ доступным для всех активных Мастеров",
            "В меню \"Текущие заказы\" заказы приходят только те, которые соответствуют настройкам Вашего профиля, а именно: город, наличие фото, выбранные специализации, а так же видимость и статус",
            "Информация о заказе появляется ввиде всплывающего уведомления в верхней части экрана (даже если приложение закрыто) или по SMS",
            "Клиент может создать один заказ сразу нескольким Мастерам, после чего выбрать любого по своему усмотрению",
            "Льготный период равен 3-м месяцам и абсолютно бесплатен ДАЖЕ при наличии входящих заказов. Если заказов не было, то льготный период продливается автоматически на 30 суток каждый месяц до получения первого заказа",
            "\"PRO-статус\" - это количество оплаченных месяцев после окончания льготного периода. Их предусмотрено 4: PRO-1, PRO-2, PRO-3, PRO-6",
            "Льготный период может быть продлен в качестве БОНУСА за качественно выполненный Первый заказ, т.е. оцененный в отзыве Клиентом на 5 звезд",
            "Если Вы удалили свой профиль, то после повторной регистрации ежемесячное бесплатное авто-продление льготного периода прекращается",
            "Перед закрытием приложения не забудьте вернуться в нужный профиль, иначе можете пропустить важные уведомления",
            "Если Вы временно не готовы принимать заказы (отпуск, болезнь, другие дела), то отключите ВИДИМОСТЬ профиля в меню -> \"Мой профиль\", при этом в поиске у Клиентов Ваш профиль не будет отображаться",
            "Через меню \"Проверить профиль\" Вы можете увидеть позицию своего профиля и как его видят Клиенты. В случаи необходимости Вы можете поднять свой профиль",
            "Если Вы не запускали приложение 6 месяцев подряд, то Ваш профиль автоматически УДАЛЯЕТСЯ как не актуальный БЕЗ УВЕДОМЛЕНИЯ",
            "Чтобы удалить одно из сообщений в меню \"Сообщения\", выполните на нем длительное нажатие. Первые два сообщения не удаляются специально",
            "В меню \"Текущие заказы\" Вы можете создать для себя Тестовый заказ только ОДИН раз",
            "Заказы приходят только по тому городу, в котором Вы зарегистрированы. Изменить город можно в меню \"Мой профиль\"",
            "Нельзя получать заказы по нескольким городам сразу. Можно зарегистрироваться под другим номером и создать второй профиль в другом городе",
            "Обязательно проверьте настройку телефона по инструкции, которую мы предлагаем в приложении, чтобы автоматически получать заказы и сообщения",
            "У нас нет % (процента) с заказа и никакой предоплаты за доступ к заказам как во многих других сервисах"
    };


    /**
     * Number of times the update dialog was put off with its cancel button, persisted in Pref.
     * When it reaches R.string.max_update, the menu icon opens the update dialog instead, and that
     * dialog's cancel button closes the screen.
     */
    int UPDATE = 0;

    /**
     * Position of the hint currently shown, kept between 0 and data.length - 1 by podskazka and
     * the two hint arrows.
     */
    int index;
    /**
     * 0 means the background-work reminder is still pending; the dialog 40 checkbox sets it to 1,
     * and it is written to Pref only when one of that dialog's buttons is pressed.
     */
    int SETTINGS_CHECK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.master_main);
        ctx = this;

        // ctx was assigned just above; this call depends on it because it reads the bonus flag
        // through Pref.
        CHECK_BONUS_SHOW();

        tv_podskazka = findViewById(R.id.tv_podskazka);
        // tv_podskazka must be bound first, because podskazka writes the random hint into it.
        podskazka();

        progress_m = findViewById(R.id.progress_m);
        tv_for_progress_m = findViewById(R.id.tv_for_progress_m);

        tv_main_company_name = findViewById(R.id.tv_main_company_name);
        lay_main_company_name = findViewById(R.id.lay_main_company_name);
        // The company row starts collapsed with no top margin; CHECK_CLIENT_ADMIN expands it later
        // if a company name is stored.
        lay_main_company_name_param = (LinearLayout.LayoutParams) lay_main_company_name.getLayoutParams();
        lay_main_company_name_param.height = 0;
        lay_main_company_name_param.topMargin = 0;

        lay_main_podskazka = findViewById(R.id.lay_main_podskazka);
        // Only cached here; onClick swaps its height with the menu's height.
        lay_main_podskazka_param = (LinearLayout.LayoutParams) lay_main_podskazka.getLayoutParams();

        img_menu_m = findViewById(R.id.img_menu_m);
        img_exit_m = findViewById(R.id.img_exit_m);
        img_menu_m.setOnClickListener(this);
        img_exit_m.setOnClickListener(this);

        img_oceniti = findViewById(R.id.img_oceniti);
        img_oceniti.setOnClickListener(this);

        img_help = findViewById(R.id.img_help);
        img_help.setOnClickListener(this);

        img_help1 = findViewById(R.id.img_help1);
        img_help1.setOnClickListener(this);

        img_share_link = findViewById(R.id.img_share_link);
        img_share_link.setOnClickListener(this);

        img_settings_m = findViewById(R.id.img_settings_m);
        img_settings_m.setOnClickListener(this);

        img_banner = findViewById(R.id.img_banner);
        img_banner.setOnClickListener(this);
        // Kept invisible until a promo value between 1 and 3 selects an image for it.
        img_banner.setVisibility(View.INVISIBLE);

        banner_ll = findViewById(R.id.banner_ll);
        banner_ll_param = (LinearLayout.LayoutParams) banner_ll.getLayoutParams();
        // Both banner areas start at height 0, so any promo value other than 0 to 3 leaves both
        // hidden.
        banner_ll_param.height = 0;

        yandex_banner_ll = findViewById(R.id.yandex_banner_ll);
        yandex_banner_ll_param = (LinearLayout.LayoutParams) yandex_banner_ll.getLayoutParams();
        // The params object here is the one the view already holds, and it is changed before the
        // first layout, so no setLayoutParams call is needed for it to take effect.
        yandex_banner_ll_param.height = 0;

        img_instagram = findViewById(R.id.img_instagram);
        img_instagram.setOnClickListener(this);
        img_telegram = findViewById(R.id.img_telegram);
        img_telegram.setOnClickListener(this);

        img_vopros_m = findViewById(R.id.img_vopros_m);
        img_vopros_m.setOnClickListener(this);

        // The stored promo value picks at most one banner: 0 opens the ad area and loads a 320x50
        // ad into banner_ad_3_m, while 1, 2 and 3 open the image banner with one of three
        // drawables. Any exception here is swallowed and onCreate carries on.
        try {
            banner_link = "";
            if (Pref.getInstance(ctx).get_AKCIY() == 0) {
                yandex_banner_ll_param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                banner_ad_3_m = findViewById(R.id.banner_ad_3_m);
                new YandexAdBanner(banner_ad_3_m, "320x50");
            }
            if (Pref.getInstance(ctx).get_AKCIY() == 1) {
                banner_ll_param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                img_banner.setImageResource(R.drawable.banner);
                img_banner.setVisibility(View.VISIBLE);
            }
            if (Pref.getInstance(ctx).get_AKCIY() == 2) {
                banner_ll_param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                img_banner.setImageResource(R.drawable.banner1);
                img_banner.setVisibility(View.VISIBLE);
            }
            if (Pref.getInstance(ctx).get_AKCIY() == 3) {
                banner_ll_param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                img_banner.setImageResource(R.drawable.banner2);
                img_banner.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }

        menu_m = findViewById(R.id.menu_m);
        menu_m_param = (LinearLayout.LayoutParams) menu_m.getLayoutParams();

        btn_profil_m = findViewById(R.id.btn_profil_m);
        btn_change_profil_m = findViewById(R.id.btn_change_profil_m);
        btn_activ_order_m = findViewById(R.id.btn_activ_order_m);
        btn_history_order_m = findViewById(R.id.btn_history_order_m);
        btn_message = findViewById(R.id.btn_message);
        btn_PRO_status = findViewById(R.id.btn_PRO_status);
        btn_check_profil = findViewById(R.id.btn_check_profil);
        btn_getup_profil = findViewById(R.id.btn_getup_profil);
        btn_free_up = findViewById(R.id.btn_free_up);
        btn_notfree_up = findViewById(R.id.btn_notfree_up);
        btn_m_other = findViewById(R.id.btn_m_other);
        btn_profil_m.setOnClickListener(this);
        btn_change_profil_m.setOnClickListener(this);
        btn_activ_order_m.setOnClickListener(this);
        btn_history_order_m.setOnClickListener(this);
        btn_message.setOnClickListener(this);
        btn_PRO_status.setOnClickListener(this);
        btn_check_profil.setOnClickListener(this);
        btn_getup_profil.setOnClickListener(this);
        btn_free_up.setOnClickListener(this);
        btn_notfree_up.setOnClickListener(this);
        btn_m_other.setOnClickListener(this);

        tv_free_up = findViewById(R.id.tv_free_up);
        tv_free_up.setOnClickListener(this);


        // Phone and both IP addresses come from Pref, while city, region, registration id and type
        // come from the DB_PREF table below.
        UPDATE = Pref.getInstance(ctx).getUPDATE();
        A_First_PHONE = Pref.getInstance(ctx).getPHONE();
        A_First_IP_CLIENT = Pref.getInstance(ctx).getIP_CLIENT();
        A_First_IP_SERVER = Pref.getInstance(ctx).getIP_SERVER();
                /*Вытаскиваем из БД город, регион, id регистрации и тип профиля*/
        Cursor cursor;
        // Only the first row of DB_PREF is read. If the cursor is null or empty, city, region and
        // type stay null and A_First_id_REG stays 0.
        DBUse db = new DBUse(ctx, "DB_PREF");
        cursor = db.DB_READ_CURSOR("select * from DB_PREF", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                A_First_CITY = cursor.getString(cursor.getColumnIndexOrThrow("city"));
                A_First_REGION_CODE = cursor.getString(cursor.getColumnIndexOrThrow("region_code"));
                A_First_id_REG = cursor.getInt(cursor.getColumnIndexOrThrow("id_REG"));
                A_First_TYPE = cursor.getString(cursor.getColumnIndexOrThrow("type"));
            }
            cursor.close();
        }

        A_First_CODE = Pref.getInstance(ctx).getCODE();

        // A test-order flag of 1 is moved to 2 each time this screen is created; any other value
        // is left as it is.
        if (Pref.getInstance(ctx).get_FLAG_TEST_ORDER() == 1) {
            Pref.getInstance(ctx).set_FLAG_TEST_ORDER(2);
        }


        // With neither a registration id nor a phone, no request is sent. REG is reset to 0, the
        // exit-only dialog 8 is shown, and the settings and company checks still run before the
        // early return.
        if ((A_First_id_REG == 0) && (A_First_PHONE == null || A_First_PHONE.isEmpty())) {
            Pref.getInstance(ctx).setREG(0);
            showDialog(8);
            SETTINGS_CHECK();
            CHECK_CLIENT_ADMIN();
            return;
        }

        /*Синхронизируем профиль или запрашиваем статистику с сервера*/
        if (A_First_id_REG == 0 || A_First_PHONE == null || A_First_PHONE.isEmpty()) {
            SYNC_DATA();
        } else {
            try {
                // The checked exceptions declared by get_count_c_m are ignored here; its JSON
                // errors are already swallowed inside it.
                get_count_c_m();
            } catch (InterruptedException | ExecutionException | TimeoutException ignore) {
            }
        }
        // Both requests above are asynchronous, so these checks run before any reply arrives.
        SETTINGS_CHECK();
        CHECK_CLIENT_ADMIN();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer keeps its onFinish from trying to show dialog 40 after the activity
        // is gone.
        if (downtimer != null) {
            downtimer.cancel();
        }
        super.onDestroy();
    }

    /*ПРосто показываем подсказку*/
    private void podskazka() {
        // Picks an index in [0, data.length) and shows it one-based; for example, index 4 is
        // displayed as "5. " followed by the hint.
        Random random = new Random();
        index = random.nextInt(data.length);
        tv_podskazka.setText((index + 1) + ". " + data[index]);
    }

    private void CHECK_BONUS_SHOW() {
        // Collapses the bonus row when the stored value equals "no" and wraps its content
        // otherwise; the value from Pref is expected to be non-null. It runs in onCreate and again
        // after every statistics reply.
        String bonus_SHOW = Pref.getInstance(ctx).getBONUS_SHOW();
        LinearLayout bonus_show_ll = findViewById(R.id.bonus_show_ll);
        LinearLayout.LayoutParams bonus_show_param = (LinearLayout.LayoutParams) bonus_show_ll.getLayoutParams();
        if (bonus_SHOW.equals("no")) {
            bonus_show_param.height = 0;
        } else {
            bonus_show_param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        bonus_show_ll.setLayoutParams(bonus_show_param);
    }

    private void CHECK_CLIENT_ADMIN() {
        DBUse db_pref = new DBUse(ctx, "DB_PREF");
        // A non-empty value under the "ddd" key is shown as the company name and disables the
        // profile-switch button; an empty or missing value re-enables the button and keeps the row
        // collapsed.
        String company = db_pref.DB_READ_PREF("ddd");

        if (company == null || company.isEmpty()) {
            btn_change_profil_m.setEnabled(true);
            tv_main_company_name.setText("");
            lay_main_company_name_param.height = 0;
            lay_main_company_name_param.topMargin = 0;
        } else {
            btn_change_profil_m.setEnabled(false);
            tv_main_company_name.setText("Ваша компания: " + company);
            lay_main_company_name_param.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            // The top margin copies the left margin, so the expanded row gets the same spacing on
            // both sides.
            lay_main_company_name_param.topMargin = lay_main_company_name_param.leftMargin;
        }
        lay_main_company_name.setLayoutParams(lay_main_company_name_param);
        // Both fields are nulled after use, so this method can run only once per activity
        // instance; a second call would dereference null.
        lay_main_company_name = null;
        lay_main_company_name_param = null;
    }

    /*Вытаскиваем кколичество статистических данных, рейтинг, статус, возвращаем количество заказов и т.д.*/
    private void get_count_c_m() throws InterruptedException, ExecutionException, TimeoutException {
        // The two status views are bound here, before the request starts, because answer() writes
        // into them when the JSON reply comes back.
        tv_count_m = findViewById(R.id.tv_count_m);
        tv_status_PRO = findViewById(R.id.tv_status_PRO);

        // Builds a "count" request for the master type, carrying phone, client IP, city, region
        // and the app version from R.string.version.
        JSONObject object = new JSONObject();
        try {
            object.put("command", "count");
            object.put("type", "master");
            object.put("phone", A_First_PHONE);
            object.put("ip_client", A_First_IP_CLIENT);
            object.put("city", A_First_CITY);
            object.put("region_code", A_First_REGION_CODE);
            object.put("ver", getResources().getText(R.string.version).toString());

            // Sends the request asynchronously; the reply is handled in answer().
            get_count(object.toString());
        } catch (JSONException ignore) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs every time the screen becomes visible, so the badges also refresh after returning
        // from another screen. For example, 3 unread messages give "Сообщения(3)", and 0 gives the
        // plain label.
        int count_new_msg = NEW_COUNT_NAME_BTN();
        if (count_new_msg != 0) {
            btn_message.setText("Сообщения(" + count_new_msg + ")");
        } else {
            btn_message.setText("Сообщения");
        }
        int count_order = NEW_COUNT_ORDER();
        if (count_order != 0) {
            btn_activ_order_m.setText("Текущие заказы(" + count_order + ")");
        } else {
            btn_activ_order_m.setText("Текущие заказы");
        }


    }

    public int NEW_COUNT_ORDER() {
        int i = 0;
        // Falls back to a readable database if opening a writable one throws SQLiteException.
        DBHelper dbHelper = new DBHelper(this);
        SQLiteDatabase database;
        try {
            database = dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            database = dbHelper.getReadableDatabase();
        }
        // Counts Master_Order rows with status 0; the method returns 0 when no row comes back. The
        // database and helper are closed on every call.
        Cursor cursor = database.rawQuery("select count(*) as count_ from Master_Order where status=0;", null);
        if (cursor != null) {
            int column;
            if (cursor.moveToFirst()) {
                column = cursor.getColumnIndexOrThrow("count_");
                i = cursor.getInt(column);
            }
            cursor.close();
        }
        database.close();
        dbHelper.close();
        return i;
    }

    /* Методы ключевых кнопок*/
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.img_menu_m) {
            // R.string.max_update is parsed as an int on each tap, so it must hold an integer
            // string. Once UPDATE reaches it, the update dialog replaces the menu toggle.
            if (UPDATE >= Integer.parseInt(getResources().getText(R.string.max_update).toString())) {
                showDialog(9);
            } else {
                if (++menuToggleCount % 2 == 0) {
                    menu_m_param.height = 0;
                    lay_main_podskazka_param.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                } else {
                    menu_m_param.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    lay_main_podskazka_param.height = 0;
                }
                // Applying the params again makes both rows relayout with their swapped heights.
                menu_m.setLayoutParams(menu_m_param);
                lay_main_podskazka.setLayoutParams(lay_main_podskazka_param);

                // Opening or closing the menu also refreshes both badge counts, matching what
                // onStart shows.
                int count_new_msg = NEW_COUNT_NAME_BTN();
                if (count_new_msg != 0) {
                    btn_message.setText("Сообщения(" + count_new_msg + ")");
                } else {
                    btn_message.setText("Сообщения");
                }
                int count_order = NEW_COUNT_ORDER();
                if (count_order != 0) {
                    btn_activ_order_m.setText("Текущие заказы(" + count_order + ")");
                } else {
                    btn_activ_order_m.setText("Текущие заказы");
                }
            }
        }

        if ((v.getId() == R.id.img_exit_m)) {
            finish();
        }


        if ((v.getId() == R.id.btn_profil_m)) {
            Intent intent = new Intent(this, Master_Profil.class);
            startActivity(intent);
        }

        if ((v.getId() == R.id.btn_change_profil_m)) {
            /*Переключение профиля*/
            try {
                /*Достаём дату последней смены профиля*/
                CHANGED_PROFIL = Pref.getInstance(ctx).getCHANGED_PROFIL();
                // Both branches show the same warning and send the same switch request; only the
                // pause after it differs, 100 ms when no earlier switch date is stored and 300 ms
                // otherwise. The pause runs on the UI thread, and the switch itself completes in
                // answer() when the server replies "Welcome".
                if (CHANGED_PROFIL.equals("")) {
                    CustomToast.makeText(Master_Main.this, "Перед закрытием приложения не забудьте вернуться в нужный профиль!", Toast.LENGTH_LONG, "warning").show();
                    profil_change();
                    TimeUnit.MILLISECONDS.sleep(100);
                } else {
                    CustomToast.makeText(Master_Main.this, "Перед закрытием приложения не забудьте вернуться в нужный профиль!", Toast.LENGTH_LONG, "warning").show();
                    profil_change();
                    TimeUnit.MILLISECONDS.sleep(300);
                }
            } catch (InterruptedException | ExecutionException | TimeoutException ignored) {
            }
        }


        if ((v.getId() == R.id.btn_activ_order_m)) {
            // Screens that need a master profile open only when MASTER_Profil has at least one
            // row; otherwise a warning toast is shown.
            if (IS_PROFIL_EXISTS() > 0) {
                Intent intent = new Intent(this, Master_Order.class);
                startActivity(intent);
            } else {
                CustomToast.makeText(Master_Main.this, "Создайте Профиль", Toast.LENGTH_SHORT, "warning").show();
            }
        }

        if ((v.getId() == R.id.btn_history_order_m)) {
            Intent intent = new Intent(this, Master_OrderHistory.class);
            startActivity(intent);
        }


        /*Сообщения*/
        if ((v.getId() == R.id.btn_message)) {
            Intent intent = new Intent(this, Master_Message.class);
            startActivity(intent);
        }
        /*PRO-Статус*/
        if ((v.getId() == R.id.btn_PRO_status)) {
            if (IS_PROFIL_EXISTS() > 0) {
                Intent intent = new Intent(this, Master_Pro_Info.class);
                startActivity(intent);
            } else {
                CustomToast.makeText(Master_Main.this, "Создайте Профиль", Toast.LENGTH_SHORT, "warning").show();
            }
        }
        /*Оцените нас*/
        if ((v.getId() == R.id.img_oceniti)) {
            // If no app can handle the store link, startActivity throws and a retry toast is
            // shown.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=ru.dorvivia.t_muzh_na_chas"));
                startActivity(intent);
            } catch (Exception e) {
                CustomToast.makeText(Master_Main.this, "Попробуйте еще раз", Toast.LENGTH_SHORT, "warning").show();
            }
        }
        /*Проверить профиль*/
        if ((v.getId() == R.id.btn_check_profil)) {
            if (IS_PROFIL_EXISTS() > 0) {
                Intent intent = new Intent(this, Master_Check_Profil.class);
                startActivity(intent);
            } else {
                CustomToast.makeText(Master_Main.this, "Создайте Профиль", Toast.LENGTH_SHORT, "warning").show();
            }
        }
        /* Поднять свой профиль */

        if ((v.getId() == R.id.btn_getup_profil)) {
            if (IS_PROFIL_EXISTS() > 0) {
                Intent intent = new Intent(this, Master_GetUP_Profil.class);
                startActivity(intent);
            } else {
                CustomToast.makeText(Master_Main.this, "Создайте Профиль", Toast.LENGTH_SHORT, "warning").show();
            }
        }

        if ((v.getId() == R.id.img_help1)) {
            // Moves to the next hint and wraps past the end. With 37 hints, index 36 becomes 0 and
            // "1. " is shown.
            index++;
            if (index >= data.length) {
                index = 0;
            }
            tv_podskazka.setText((index + 1) + ". " + data[index]);
        }

        if ((v.getId() == R.id.img_help)) {
            // Moves to the previous hint and wraps past the start, so index 0 becomes 36 and "37.
            // " is shown.
            index--;
            if (index < 0) {
                index = data.length - 1;
            }
            tv_podskazka.setText((index + 1) + ". " + data[index]);
        }


        // The cancel button is shared by dialogs 8, 9 and 26, so dialog_FLAG decides its meaning.
        // Dialog 8 always closes the screen. For dialog 9 below the limit, the put-off count goes
        // up and is saved; for example, with max_update 3, UPDATE goes from 1 to 2. At or above
        // the limit, the screen closes and an interstitial ad is requested.
        if ((v.getId() == R.id.dialog_btn_cansel)) {
            if (dialog_FLAG == 8) {
                removeDialog(8);
                Master_Main.this.finish();
            } else if (dialog_FLAG == 9) {
                if (UPDATE < Integer.parseInt(getResources().getText(R.string.max_update).toString())) {
                    UPDATE++;
                    Pref.getInstance(ctx).setUPDATE(UPDATE);
                    removeDialog(9);
                } else if (UPDATE >= Integer.parseInt(getResources().getText(R.string.max_update).toString())) {
                    removeDialog(9);
                    Master_Main.this.finish();
                    try {
                        new YandexAdInterstitial(Master_Main.this);
                    } catch (Exception ignore) {
                    }
                }
            } else if (dialog_FLAG == 26) {
                removeDialog(26);
            }
        }

        // The next button opens the store page for dialog 9. For dialog 26 it opens the paid
        // profile-raise screen when a profile exists. Either way the dialog is removed, so the
        // next showDialog rebuilds it.
        if ((v.getId() == R.id.dialog_btn_next)) {
            if (dialog_FLAG == 9) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=ru.dorvivia.t_muzh_na_chas"));
                startActivity(intent);
                removeDialog(9);
            } else if (dialog_FLAG == 26) {
                if (IS_PROFIL_EXISTS() > 0) {
                    Intent intent = new Intent(this, Master_GetUP_Profil.class);
                    startActivity(intent);
                } else {
                    CustomToast.makeText(Master_Main.this, "Создайте Профиль", Toast.LENGTH_SHORT, "warning").show();
                }
                removeDialog(26);
            }
        }


        if ((v.getId() == R.id.img_share_link)) {
            Share_Link();
        }
        if ((v.getId() == R.id.img_settings_m)) {
            Intent settings = new Intent(this, Settings_Main.class);
            startActivity(settings);
        }

        /*Бесплатное поднятие*/
        if ((v.getId() == R.id.btn_free_up)) {
            if (IS_PROFIL_EXISTS() > 0) {
                Intent intent = new Intent(this, Master_Free_Up_Profil.class);
                startActivity(intent);
            } else
                CustomToast.makeText(this, "Сначала создайте профиль", Toast.LENGTH_LONG, "warning").show();
        }
        /*Не бесплпатное поднятие*/
        if ((v.getId() == R.id.btn_notfree_up)) {
            if (IS_PROFIL_EXISTS() > 0) {
                Intent intent = new Intent(this, Master_GetUP_Profil.class);
                startActivity(intent);
            } else
                CustomToast.makeText(this, "Сначала создайте профиль", Toast.LENGTH_LONG, "warning").show();
        }
        if ((v.getId() == R.id.img_banner)) {
            // A non-zero promo value opens the promo dialog; only 0 falls through to opening
            // banner_link as a URI.
            if (Pref.getInstance(ctx).get_AKCIY() != 0) {
                showDialog(26);
            } else {
                Intent intent_akci = new Intent(Intent.ACTION_VIEW);
                intent_akci.setData(Uri.parse(banner_link));
                startActivity(intent_akci);
            }
        }

        if ((v.getId() == R.id.img_vopros_m)) {
            Intent intent = new Intent(this, Master_About.class);
            startActivity(intent);
        }
        if ((v.getId() == R.id.btn_m_other)) {
            Intent intent = new Intent(this, Other_Soft.class);
            startActivity(intent);
        }

        if ((v.getId() == R.id.img_instagram)) {
            try {
                Intent instagram = new Intent(Intent.ACTION_VIEW);
                instagram.setData(Uri.parse("https://www.instagram.com/example_app_channel"));
                startActivity(instagram);
            } catch (Exception e) {
                CustomToast.makeText(this, "Не удалось открыть, проверьте наличие браузера на телефоне", Toast.LENGTH_LONG, "error").show();
            }
        }

        if ((v.getId() == R.id.img_telegram)) {
            // The Telegram app package is looked up first; if the lookup throws, a warning toast
            // is shown and the channel link is not opened.
            boolean app_installed = false;

            PackageManager pm = getPackageManager();
            try {
                pm.getPackageInfo("org.telegram.messenger", 0);
                app_installed = true;
            } catch (Exception ignore) {
                CustomToast.makeText(this, "Проверьте наличие приложения Telegram на телефоне", Toast.LENGTH_LONG, "warning").show();
            }

            if (app_installed) {
                try {
                    Intent telegram = new Intent(Intent.ACTION_VIEW);
                    telegram.setData(Uri.parse("https://t.me/example_app_channel"));
                    startActivity(telegram);
                } catch (Exception e) {
                    CustomToast.makeText(this, "Не удалось открыть", Toast.LENGTH_LONG, "error").show();
                }
            }
        }

        // Removes the reminder and saves the checkbox state. A saved 0 lets SETTINGS_CHECK start
        // the timer again on the next onCreate, while 1 stops the reminder.
        if ((v.getId() == R.id.dialog_btn_later2)) {
            removeDialog(40);
            Pref.getInstance(ctx).setSETTINGS_CHECK(SETTINGS_CHECK);
        }
        // Same as the later button, but the settings instruction screen is opened first.
        if ((v.getId() == R.id.dialog_btn_chk_now2)) {
            Intent serv_m_c = new Intent(this, Settings_M_C.class);
            startActivity(serv_m_c);
            removeDialog(40);
            Pref.getInstance(ctx).setSETTINGS_CHECK(SETTINGS_CHECK);
        }


    }

    /*Проверяем есть ли в принципе профиль*/
    public int IS_PROFIL_EXISTS() {
        // The row count of MASTER_Profil is returned as is, and callers treat any value above 0 as
        // an existing profile. The database is opened the same way as in NEW_COUNT_ORDER.
        int is_exists = 0;
        DBHelper dbHelper = new DBHelper(this);
        SQLiteDatabase database;
        try {
            database = dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            database = dbHelper.getReadableDatabase();
        }
        Cursor cursor;
        cursor = database.rawQuery("select count(*) as count_ from MASTER_Profil;", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndexOrThrow("count_");
                is_exists = cursor.getInt(idIndex);
            }
            cursor.close();
        }

        database.close();
        dbHelper.close();
        return is_exists;
    }

    /*Отображение кол-ва нововых сообщений*/
    public int NEW_COUNT_NAME_BTN() {
        int i = 0;
        DBHelper dbHelper = new DBHelper(this);
        SQLiteDatabase database;
        try {
            // If opening a writable database throws SQLiteException, the method waits 400 ms on
            // the calling thread before asking for a readable one.
            database = dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            try {
                TimeUnit.MILLISECONDS.sleep(400);
            } catch (InterruptedException ignore) {
            }
            database = dbHelper.getReadableDatabase();
        }
        // Counts MASTER_Message rows with flag 1, which the button labels show as the badge
        // number; 0 is returned when no row comes back.
        Cursor cursor = database.rawQuery("select count(*) as count_ from MASTER_Message where flag=1;", null);
        if (cursor != null) {
            int column;
            if (cursor.moveToFirst()) {
                column = cursor.getColumnIndexOrThrow("count_");
                i = cursor.getInt(column);
            }
            cursor.close();
        }
        database.close();
        dbHelper.close();
        return i;
    }

    /*Изменение типа профиля с Мастер на Клиент*/
    private void profil_change() throws InterruptedException, ExecutionException, TimeoutException {

        // The local type is set to "client" before the server answers. It is written to DB_PREF
        // only in answer() on "Welcome", but the field keeps the new value even when the server
        // refuses.
        A_First_TYPE = "client";

        JSONObject object = new JSONObject();
        try {
            // A "change" request carries phone, new type, client IP and registration id; the reply
            // is handled in answer().
            object.put("command", "change");
            object.put("phone", A_First_PHONE);
            object.put("type", A_First_TYPE);
            object.put("ip_client", A_First_IP_CLIENT);
            object.put("id_REG", A_First_id_REG);
            send_to_server(object.toString());
        } catch (JSONException ignore) {
        }
    }

    /*Запоминаем, какая команда отправлена, чтобы повторить её при ошибке*/
    String send_to_server = "";

    /*Эта функция вытаскивает статистические данные*/
    private void get_count(String str_myJson) {
        // Each call replaces myClientTask with a new task and then records "get_count", the value
        // the retry branch of MyClientTask checks to rebuild this request.
        myClientTask = new MyClientTask(A_First_IP_SERVER, PORT_SERVER, str_myJson);
        myClientTask.execute();
        progress_m.setVisibility(View.VISIBLE);
        tv_for_progress_m.setVisibility(View.VISIBLE);
        send_to_server = "get_count";
    }

    //Эта отправляет изменения профиля с Мастер на Клиент
    private void send_to_server(String str_myJson) {
        // Records "change_profil", so a failed attempt in MyClientTask is retried through
        // profil_change.
        myClientTask = new MyClientTask(A_First_IP_SERVER, PORT_SERVER, str_myJson);
        myClientTask.execute();

        progress_m.setVisibility(View.VISIBLE);
        tv_for_progress_m.setVisibility(View.VISIBLE);
        send_to_server = "change_profil";
    }


    /*Класс для получения ответов от сервера*/
    MyClientTask myClientTask;
    /**
     * Shared by MyClientTask and MySyncData. A failed task cancels itself, so its onPostExecute
     * never runs and the count is not reset between retries. Tracing from 0: failures at counts 0
     * through 5 each retry, raising the count to 6, and the next failure opens No_Connection, so
     * there are seven attempts in all.
     */
    int repeat = 0;

    /**
     * Each instance makes one request-response exchange over a new socket, and the request string
     * is fixed when the task is built.
     */
    public class MyClientTask extends AsyncTask<Void, Void, String> {

        String dstAddress;
        int dstPort;
        String response = "";
        String msgToServer;

        MyClientTask(String addr, int port, String msgTo) {
            dstAddress = addr;
            dstPort = port;
            msgToServer = msgTo;
        }

        @Override
        protected String doInBackground(Void... arg0) {

            Socket socket = null;
            DataOutputStream dataOutputStream = null;
            DataInputStream dataInputStream = null;

            try {
                // No read timeout is set on this socket, so readUTF waits for as long as the
                // connection stays open.
                socket = new Socket(dstAddress, dstPort);
                dataOutputStream = new DataOutputStream(socket.getOutputStream());
                dataInputStream = new DataInputStream(socket.getInputStream());
                if (msgToServer != null) {
                    // writeUTF sends a 2-byte length followed by modified UTF-8, so the encoded
                    // request must stay within 65535 bytes, and the server must answer with the
                    // same framing for readUTF to read it.
                    dataOutputStream.writeUTF(msgToServer);
                    dataOutputStream.flush();
                }

                response = dataInputStream.readUTF();

            } catch (UnknownHostException ignore) {
            } catch (IOException e) {
                try {
                    if (repeat <= 5) {
                        try {
                            repeat++;

                            try {
                                TimeUnit.MILLISECONDS.sleep(2 * 1000);
                            } catch (InterruptedException ignored) {
                            }

                            // Cancelling stops this task's onPostExecute from running, so the
                            // shared repeat counter is kept. The replacement request is then built
                            // by calling the original builder again.
                            cancel(true);

                            if (send_to_server.equals("change_profil")) {
                                profil_change();
                            }
                            if (send_to_server.equals("get_count")) {
                                get_count_c_m();
                            }
                        } catch (Exception ex) {
                            cancel(true);
                            Intent no_net = new Intent(Master_Main.this, No_Connection.class);
                            if (send_to_server.equals("change_profil")) {
                                no_net.putExtra("name_page", "Master_Main-> send_to_server(String str_myJson) /CHANGE PROFIL/");
                            }
                            if (send_to_server.equals("get_count")) {
                                no_net.putExtra("name_page", "Master_Main-> send_to_server(String str_myJson) /GET COUNT/");
                            }
                            no_net.putExtra("msgToServer", msgToServer);
                            startActivity(no_net);
                        }

                    } else {
                        // Retries are used up here, so No_Connection is opened with the failed
                        // request.
                        Intent no_net = new Intent(Master_Main.this, No_Connection.class);
                        if (send_to_server.equals("change_profil")) {
                            no_net.putExtra("name_page", "Client_Main-> send_to_server(String str_myJson) /CHANGE PROFIL/");
                        }
                        if (send_to_server.equals("get_count")) {
                            no_net.putExtra("name_page", "Client_Main-> send_to_server(String str_myJson) /GET COUNT/");
                        }
                        no_net.putExtra("msgToServer", msgToServer);
                        startActivity(no_net);
                    }
                } finally {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ignore) {
                        }
                    }

                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.close();
                        } catch (IOException ignore) {
                        }
                    }

                    if (dataInputStream != null) {
                        try {
                            dataInputStream.close();
                        } catch (IOException ignore) {
                        }
                    }

                }
            } finally {
                // The outer finally runs on every path, including success, and closes the socket
                // and both streams.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ignore) {
                    }
                }

                if (dataOutputStream != null) {
                    try {
                        dataOutputStream.close();
                    } catch (IOException ignore) {
                    }
                }

                if (dataInputStream != null) {
                    try {
                        dataInputStream.close();
                    } catch (IOException ignore) {
                    }
                }
            }

            // The response field is returned, and it is also what onPostExecute passes on to
            // answer().
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // answer() runs first, and then repeat is reset so the next request starts with a full
            // retry budget.
            answer(response);
            repeat = 0;
        }

    }

    // выполняем действия после ответа на запрос
    public void answer(String result) {
        // Clearing the task and hiding the progress happen for every reply, whatever its content.
        myClientTask = null;
        progress_m.setVisibility(View.INVISIBLE);
        tv_for_progress_m.setVisibility(View.INVISIBLE);


        if (result != null) {
            // профиль успешно сменён на Клиента
            if (result.equals("Welcome")) {
                CHANGED_PROFIL = Pref.getInstance(ctx).getDate();
                Pref.getInstance(ctx).setCHANGED_PROFIL(CHANGED_PROFIL);
                EDIT_DB_PREF();
                Intent intent = new Intent(this, Client_Main.class);
                startActivity(intent);
                try {
                    new YandexAdInterstitial(Master_Main.this);
                } catch (Exception ignore) {
                }

                // After a 500 ms pause on a separate thread, NetReceiveMSG is created with the
                // application context, which stays valid after finish() below closes this
                // activity.
                new Thread(() -> {
                    try {
                        TimeUnit.MILLISECONDS.sleep(500);
                    } catch (Exception ignore) {
                    }
                    new NetReceiveMSG(getApplicationContext(), "Master_Main");
                }).start();

                finish();
            }


            //если меняем профиль значительно чаще чем в минуту
            if (result.equals("NotChange")) {
                // Shown when the server replies "NotChange" and refuses the switch; no local data
                // is changed.
                CustomToast.makeText(Master_Main.this, "Менять профиль можно 1 раз в минуту", Toast.LENGTH_LONG, "warning").show();
            }


            // Checked for every reply, including statistics replies, so a still-zero registration
            // id shows dialog 8 even after a successful count request.
            if (result.equals("-1") || A_First_id_REG == 0) {
                showDialog(8);
                Pref.getInstance(ctx).setREG(0);
            }


            // Any other reply is treated as statistics JSON. A missing "count", "block_unblock",
            // "PRO_status" or "rating" key throws JSONException, which skips everything else in
            // this block, including the Pref updates.
            if (!result.equals("Welcome") && !result.equals("NotChange") && !result.equals("-1")) {

                try {
                    JSONObject messageJSONObject = new JSONObject(result);

                    String count_c = messageJSONObject.getString("count");
                    int block_unblock = messageJSONObject.getInt("block_unblock");
                    int pro_status = messageJSONObject.getInt("PRO_status");
                    String rating = messageJSONObject.getString("rating");

                    tv_count_m.setText(count_c);

                    // Later checks overwrite earlier ones. PRO_status 2 shows "PRO-2"; 0 first
                    // shows "PRO-0" and then "Льготный"; block_unblock 1 overrides both; -1 with
                    // no block leaves the previous text.
                    if (pro_status != -1) {
                        tv_status_PRO.setText("PRO-" + pro_status);
                    }
                    if (pro_status == 0) {
                        tv_status_PRO.setText("Льготный");
                    }
                    if (block_unblock == 1) {
                        tv_status_PRO.setText("Блокирован");
                    }

                    // The optional id_REG defaults to 0 and is stored below as the profile-exists
                    // flag.
                    int id_REG;
                    try {
                        id_REG = messageJSONObject.getInt("id_REG");
                    } catch (Exception ex) {
                        id_REG = 0;
                    }

                    String company;
                    try {
                        company = messageJSONObject.getString("company");
                    } catch (Exception e) {
                        company = "";
                    }
                    // Works like CHECK_CLIENT_ADMIN: a company name in the reply disables
                    // switching to the client profile.
                    if (company.isEmpty()) {
                        btn_change_profil_m.setEnabled(true);
                    } else {
                        btn_change_profil_m.setEnabled(false);
                    }


                    CHECK_BONUS_SHOW();

                    Pref.getInstance(ctx).set_FLAG_PROFIL_EXISTS(id_REG);
                    Pref.getInstance(ctx).setRating(rating);
                    Pref.getInstance(ctx).setBlock_unblock(block_unblock);

                    /*Проверка новой версии*/
                    try {
                        // A cur_version that differs from R.string.version opens the update
                        // dialog. A matching version resets the put-off counter to 0, and a
                        // missing key skips the check silently.
                        String cur_version = messageJSONObject.getString("cur_version");
                        if (!cur_version.equals(getResources().getText(R.string.version))) {
                            showDialog(9);
                        } else {
                            UPDATE = 0;
                            Pref.getInstance(ctx).setUPDATE(UPDATE);
                        }
                    } catch (Exception ignore) {
                    }

                    try {
                        // count_view_json arrives as a string holding its own JSON object, so it
                        // is parsed a second time. If show_count_view is 1, the view count and
                        // last view date are stored; otherwise the statistics row is turned off.
                        // Any failure here leaves the earlier Pref values as they were.
                        String str_count_view_json = messageJSONObject.getString("count_view_json");
                        JSONObject count_view_json = new JSONObject(str_count_view_json);
                        int count_view = count_view_json.getInt("count_view");
                        int show_count_view = count_view_json.getInt("show_count_view");
                        String date_last_view = count_view_json.getString("date_last_view");

                        if (show_count_view == 1) {
                            Pref.getInstance(ctx).setSHOW_STAT_COUNT(1);
                            Pref.getInstance(ctx).setCount_view(count_view);
                            Pref.getInstance(ctx).setDate_last_view(date_last_view);
                        } else {
                            Pref.getInstance(ctx).setSHOW_STAT_COUNT(0);
                        }
                    } catch (Exception ignore) {
                    }

                } catch (JSONException ignore) {
                }

                // Runs for every non-command reply that reaches this point, even one that failed
                // to parse, whenever no city was loaded from DB_PREF.
                if ((A_First_CITY == null) || (A_First_CITY.isEmpty())) {
                    CustomToast.makeText(Master_Main.this, "Внимание!\nВам необходимо еще раз выбрать РЕГИОН и ГОРОД в меню \"Мой профиль\".", Toast.LENGTH_LONG, "error").show();
                }
            }

        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog keeps each dialog by id until removeDialog, so this builder and the
        // dialog_FLAG assignment run only the first time an id is shown after a removal. Dialog 8
        // hides its next button and cannot be cancelled, so its exit button, which finishes the
        // activity, is the only way out.
        if (id == 8) {
            dialog_FLAG = 8;
            LayoutInflater inflater = (LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_custom_msg,
                    null);
            img_dialog = layout.findViewById(R.id.img_dialog);
            img_dialog.setImageResource(R.drawable.small_client);
            dialog_btn_cansel = layout.findViewById(R.id.dialog_btn_cansel);
            dialog_btn_cansel.setOnClickListener(this);
            dialog_btn_cansel.setText("Выход");
            dialog_btn_next = layout.findViewById(R.id.dialog_btn_next);
            dialog_btn_next.setVisibility(View.INVISIBLE);
            tv_dialog_title = layout.findViewById(R.id.tv_dialog_title);
            tv_dialog_title.setText("Внимание!");
            tv_dialog_text = layout.findViewById(R.id.tv_dialog_text);
            tv_dialog_text.setText("Для синхронизации профиля просим проверить наличие обновления, пройти повторную регистрацию после перезапуска приложения и загрузить картинки в меню \"Мой профиль\" по новой.\n\nСпасибо за понимание.");
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setView(layout);
            adb.setCancelable(false);
            return adb.create();

        } else if (id == 9) {
            dialog_FLAG = 9;
            // The counter is read again from Pref so the button and text match the stored count:
            // below max_update they say "not now", and at or above it they say "exit".
            UPDATE = Pref.getInstance(ctx).getUPDATE();
            LayoutInflater inflater = (LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_custom_msg,
                    null);
            img_dialog = layout.findViewById(R.id.img_dialog);
            img_dialog.setImageResource(R.drawable.small_client);
            dialog_btn_cansel = layout.findViewById(R.id.dialog_btn_cansel);
            dialog_btn_cansel.setOnClickListener(this);
            dialog_btn_next = layout.findViewById(R.id.dialog_btn_next);
            dialog_btn_next.setOnClickListener(this);
            dialog_btn_next.setText("Обновить");
            tv_dialog_title = layout.findViewById(R.id.tv_dialog_title);
            tv_dialog_title.setText("Внимание!");
            tv_dialog_text = layout.findViewById(R.id.tv_dialog_text);

            if (UPDATE < Integer.parseInt(getResources().getText(R.string.max_update).toString())) {
                dialog_btn_cansel.setText("Не сейчас");
                tv_dialog_text.setText("Вам доступна новая версия приложения. Рекомендуем обновить, в противном случае возможна некорректная работа.\n\nСпасибо за понимание.");
            } else if (UPDATE >= Integer.parseInt(getResources().getText(R.string.max_update).toString())) {
                dialog_btn_cansel.setText("Выход");
                tv_dialog_text.setText("Вам доступна новая версия приложения. Необходимо обновиться, так как предыдущая версия возможно уже не поддерживается.\n\nСпасибо за понимание.");
            }

            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setView(layout);
            adb.setCancelable(false);
            return adb.create();

        } else if (id == 26) {
            // The promo dialog's next button leads to the paid profile-raise screen through
            // onClick.
            dialog_FLAG = 26;
            LayoutInflater inflater = (LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_custom_msg,
                    null);
            img_dialog = layout.findViewById(R.id.img_dialog);
            img_dialog.setImageResource(R.drawable.small_client);
            dialog_btn_cansel = layout.findViewById(R.id.dialog_btn_cansel);
            dialog_btn_cansel.setOnClickListener(this);
            dialog_btn_cansel.setText("Отмена");
            dialog_btn_next = layout.findViewById(R.id.dialog_btn_next);
            dialog_btn_next.setOnClickListener(this);
            dialog_btn_next.setText("Хочу");
            tv_dialog_title = layout.findViewById(R.id.tv_dialog_title);
            tv_dialog_title.setText("Внимание, Акция!");
            tv_dialog_text = layout.findViewById(R.id.tv_dialog_text);
            tv_dialog_text.setText("Если хотите поднять свой профиль со скидкой 50% (за 1 рубль в сутки), то сейчас самое время. При подтверждении оплаты выбирите в списке <100дней за 100руб>.");
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setView(layout);
            adb.setCancelable(false);
            return adb.create();

        } else if (id == 40) {
            try {
                // The reminder first removes whichever dialog was built last, so it takes the
                // place of, for example, an open update dialog. Any exception from that removal is
                // ignored.
                removeDialog(dialog_FLAG);
            } catch (Exception ignore) {
            }
            dialog_FLAG = 40;
            LayoutInflater inflater = (LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_custom_msg2,
                    null);
            img_dialog2 = layout.findViewById(R.id.img_dialog2);
            img_dialog2.setImageResource(R.drawable.small_client);
            dialog_btn_later2 = layout.findViewById(R.id.dialog_btn_later2);
            dialog_btn_later2.setOnClickListener(this);
            dialog_btn_chk_now2 = layout.findViewById(R.id.dialog_btn_chk_now2);
            dialog_btn_chk_now2.setOnClickListener(this);
            dialog_btn_chk_now2.setText("Перейти к инструкции");
            tv_dialog_title2 = layout.findViewById(R.id.tv_dialog_title2);
            tv_dialog_title2.setText("Это Важно!");
            tv_dialog_text2 = layout.findViewById(R.id.tv_dialog_text2);
            tv_dialog_text2.setText("Если у Вас на телефоне Android 6.0 и выше, то Вам необходимо разрешить работу приложения в фоновом режиме для получения уведомлений после выхода телефона из режима блокировки, в противном случае уведомления могут не приходить");
            dialog_chk_remind2 = layout.findViewById(R.id.dialog_chk_remind2);
            // Ticking the checkbox only changes SETTINGS_CHECK in memory; the value is saved when
            // a dialog button is pressed.
            dialog_chk_remind2.setOnCheckedChangeListener(this);

            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setView(layout);
            adb.setCancelable(false);
            return adb.create();
        }
        // Ids other than 8, 9, 26 and 40 are passed to the platform.
        return super.onCreateDialog(id);
    }

    /*SHARE ссылка */
    private void Share_Link() {
        // Sends the share text through a chooser; if no activity can handle it, a warning toast is
        // shown instead.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Добрый день!\nМой профиль есть в приложении \"Муж на Час прямо сейчас\".\nБуду рад Вам помочь.\n\nСкачать\nhttps://play.google.com/store/apps/details?id=ru.dorvivia.t_muzh_na_chas\n\nили тут:\n\nhttps://store.nashstore.ru");
        sendIntent.setType("text/plain");
        try {
            startActivity(Intent.createChooser(sendIntent, "Поделиться ссылкой"));
        } catch (ActivityNotFoundException ex) {
            CustomToast.makeText(getApplicationContext(), "Упс-с. Похоже Вы не можете поделиться ссылкой", Toast.LENGTH_SHORT, "warning").show();
        }

    }


    /*СИНХРОНИЗАЦИЯ ПРОФИЛЯ*/
    private void SYNC_DATA() {
        JSONObject object = new JSONObject();
        try {
            // A "sync_data" request carries whatever local values exist, some of which may be 0 or
            // null, and the reply is applied in MySyncData.onPostExecute.
            object.put("command", "sync_data");
            object.put("id_REG", A_First_id_REG);
            object.put("phone", A_First_PHONE);
            object.put("type", A_First_TYPE);
            object.put("city", A_First_CITY);
            object.put("region_code", A_First_REGION_CODE);
            object.put("info", "Master_Main");

            new MySyncData(A_First_IP_SERVER, PORT_SERVER, object.toString()).execute();

            progress_m.setVisibility(View.VISIBLE);
            tv_for_progress_m.setVisibility(View.VISIBLE);

        } catch (JSONException ignore) {
        }
    }

    /*Класс для синхронизации профиля с сервером*/
    public class MySyncData extends AsyncTask<Void, Void, String> {

        String dstAddress;
        int dstPort;
        String response = "";
        String msgToServer;

        MySyncData(String addr, int port, String msgTo) {
            dstAddress = addr;
            dstPort = port;
            msgToServer = msgTo;
        }

        @Override
        protected String doInBackground(Void... arg0) {

            Socket socket = null;
            DataOutputStream dataOutputStream = null;
            DataInputStream dataInputStream = null;

            try {
                socket = new Socket(dstAddress, dstPort);
                // A 10-second read timeout turns a silent server into a SocketTimeoutException,
                // which takes the same retry branch as other IOExceptions.
                socket.setSoTimeout(10000);
                dataOutputStream = new DataOutputStream(socket.getOutputStream());
                dataInputStream = new DataInputStream(socket.getInputStream());
                if (msgToServer != null) {
                    dataOutputStream.writeUTF(msgToServer);
                    dataOutputStream.flush();
                }

                response = dataInputStream.readUTF();

            } catch (UnknownHostException e) {
                // The error text becomes the response. It is longer than 2 characters, so
                // onPostExecute tries to parse it, ignores the JSONException, and still sends the
                // statistics request.
                response = "UnknownHostException: " + e.toString();
            } catch (IOException e) {
                try {
                    // Uses the repeat counter shared with MyClientTask and rebuilds the request
                    // through SYNC_DATA; the retry limit is the same.
                    if (repeat <= 5) {
                        try {
                            repeat++;
                            try {
                                TimeUnit.MILLISECONDS.sleep(2 * 1000);
                            } catch (InterruptedException ignore) {

                            }
                            cancel(true);
                            SYNC_DATA();
                        } catch (Exception ex) {
                            cancel(true);
                            Intent no_net = new Intent(Master_Main.this, No_Connection.class);
                            no_net.putExtra("name_page", "Master_Main-> sync_data (String str_myJson) /sync_data/");
                            no_net.putExtra("msgToServer", msgToServer);
                            startActivity(no_net);
                        }


                    } else {
                        Intent no_net = new Intent(Master_Main.this, No_Connection.class);
                        no_net.putExtra("name_page", "Master_Main-> sync_data (String str_myJson) /sync_data/");
                        no_net.putExtra("msgToServer", msgToServer);
                        startActivity(no_net);
                    }
                } finally {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ignore) {
                        }
                    }

                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.close();
                        } catch (IOException ignore) {
                        }
                    }

                }
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ignore) {
                    }
                }

                if (dataOutputStream != null) {
                    try {
                        dataOutputStream.close();
                    } catch (IOException ignore) {
                    }
                }

            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The shared counter is reset and the progress indicator hidden before the reply is
            // looked at.
            repeat = 0;
            progress_m.setVisibility(View.INVISIBLE);
            tv_for_progress_m.setVisibility(View.INVISIBLE);

            int id_REG;
            String phone, type, city, region_code;

            if (response != null) {
                // A reply longer than 2 characters must be JSON with all five keys. They are all
                // read before anything is assigned, so one missing key leaves every local value
                // unchanged. The statistics request follows whether or not the parse succeeds.
                if (response.length() > 2) {
                    try {
                        JSONObject new_object = new JSONObject(response);
                        id_REG = new_object.getInt("id_REG");
                        phone = new_object.getString("phone");
                        type = new_object.getString("type");
                        city = new_object.getString("city");
                        region_code = new_object.getString("region_code");

                        // Only a positive id or a non-empty string replaces a local value. For
                        // example, a reply with city "" keeps the city already stored in DB_PREF.
                        if (id_REG > 0) {
                            A_First_id_REG = id_REG;
                            new DBUse(ctx, "DB_PREF").DB_EDIT_PREF("id_REG", Integer.toString(A_First_id_REG), 0);
                        }

                        if (!phone.isEmpty()) {
                            A_First_PHONE = phone;
                            Pref.getInstance(ctx).setPHONE(A_First_PHONE);
                        }
                        if (!type.isEmpty()) {
                            A_First_TYPE = type;
                            // The new type is saved to DB_PREF through EDIT_DB_PREF as well as
                            // kept in the field.
                            EDIT_DB_PREF();
                        }

                        if (!city.isEmpty()) {
                            A_First_CITY = city;
                            new DBUse(ctx, "DB_PREF").DB_EDIT_PREF("city", A_First_CITY, 0);
                        }

                        if (!region_code.isEmpty()) {
                            A_First_REGION_CODE = region_code;
                            new DBUse(ctx, "DB_PREF").DB_EDIT_PREF("region_code", A_First_REGION_CODE, 0);
                        }

                    } catch (JSONException ignore) {
                    }

                    try {
                        get_count_c_m();
                    } catch (InterruptedException | ExecutionException | TimeoutException ignore) {
                    }


                } else if (response.length() == 2) {
                    // A reply of exactly 2 characters resets REG and shows the exit-only dialog 8.
                    // Replies of 0 or 1 character change nothing and send no statistics request.
                    Pref.getInstance(ctx).setREG(0);
                    showDialog(8);
                }
            }
        }
    }

    private  void SETTINGS_CHECK() {
        // The reminder timer starts only when the SDK level is at least the integer in
        // R.string.SDK_INT_settings and the stored check value is still 0.
        if (Build.VERSION.SDK_INT >= Integer.parseInt(getResources().getText(R.string.SDK_INT_settings).toString())) {
            SETTINGS_CHECK = Pref.getInstance(ctx).getSETTINGS_CHECK();
            if (SETTINGS_CHECK == 0) {
                startdowntimer();
            }
        }
    }

    CountDownTimer downtimer;

    public void startdowntimer() {
        if (downtimer != null) {
            downtimer.cancel();
        }
        // Any earlier timer is cancelled first, so only one runs at a time. The duration is the
        // R.string.wait_dlg_settings value in seconds times 1000; for example, 30 gives 30000 ms.
        // The product is an int, so values above 2147483 would overflow. The one-second ticks do
        // nothing.
        downtimer = new CountDownTimer(Integer.parseInt(getResources().getText(R.string.wait_dlg_settings).toString()) * 1000, 1 * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                try {
                    // When the timer ends it opens the reminder dialog, and any exception from
                    // showDialog is swallowed.
                    showDialog(40);
                } catch (Exception error) {
                }
            }
        };
        downtimer.start();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Ticking the box sets SETTINGS_CHECK to 1, shows white text and renames the later button
        // to "Ok"; unticking reverts all three.
        if (buttonView.getId() == R.id.dialog_chk_remind2) {
            if (buttonView.isChecked()) {
                SETTINGS_CHECK = 1;
                dialog_chk_remind2.setTextColor(Color.WHITE);
                dialog_btn_later2.setText("Ok");
            } else {
                SETTINGS_CHECK = 0;
                dialog_chk_remind2.setTextColor(Color.BLACK);
                dialog_btn_later2.setText("Позже");
            }
        }
    }

    /*Сохраняем тип профиля в DB_PREF*/
    private void EDIT_DB_PREF() {
        // Writes the current A_First_TYPE into the "type" column of DB_PREF. It is called after a
        // confirmed profile switch and after a sync reply with a non-empty type.
        DBUse db = new DBUse(ctx, "DB_PREF");
        db.DB_EDIT_PREF("type", A_First_TYPE, 0);
    }
}
