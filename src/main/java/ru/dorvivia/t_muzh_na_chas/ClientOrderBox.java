/*
 * Holds one client order as plain fields: local id, service name, the master's registration id and
 * name, cost, and order date. It also keeps the address, time and text details, the review text
 * and score, a server-side id and a history value. The constructor copies each argument into the
 * matching field unchanged.
 */
package ru.dorvivia.t_muzh_na_chas;

public class ClientOrderBox {

	int id_order,id_REG_mastera,cost,otziv_ocenka,history;
	int id_Order_Server;
	String service_name,fio_mastera,date_order,detali_address,detali_date_time,detali_text,otziv_text;

	public ClientOrderBox(int id_order, String service_name,int id_REG_mastera, String fio_mastera,
                          int cost,String date_order, String detali_address, String detali_date_time,
                          String detali_text, String otziv_text,int otziv_ocenka,
						  int id_Order_Server,int history){

		this.id_order = id_order;
		this.service_name = service_name;
		this.id_REG_mastera = id_REG_mastera;
		this.fio_mastera = fio_mastera;
		this.cost = cost;
		this.date_order = date_order;
		this.detali_address = detali_address;
		this.detali_date_time = detali_date_time;
		this.detali_text = detali_text;
		this.otziv_text = otziv_text;
		this.otziv_ocenka = otziv_ocenka;
		this.id_Order_Server = id_Order_Server;
		this.history = history;

	}
}
