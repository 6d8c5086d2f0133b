/*
 * A plain holder for one master-side order, copied field by field from the constructor arguments
 * with no checks or conversions.
 */
package ru.dorvivia.t_muzh_na_chas;

/**
 * Holds one row of the master's Master_Order table, as ClientOrderBox does for the client.
 */
public class MasterOrderBox {

	int id_order,id_REG_clienta,id_Order_Server,status;
	String service_name,phone_clienta,date_order,detali_address,detali_date_time,detali_text,order_type;

	/**
	 * Arguments are positional and mix ints and strings, so id_Order_Server and status must follow
	 * detali_text in exactly this order.
	 */
	public MasterOrderBox(int id_order, String service_name, int id_REG_clienta, String phone_clienta,
						  String date_order, String detali_address, String detali_date_time,
						  String detali_text, int id_Order_Server, int status, String order_type){

		this.id_order = id_order;
		this.service_name = service_name;
		this.id_REG_clienta = id_REG_clienta;
		this.phone_clienta = phone_clienta;
		this.date_order = date_order;
		this.detali_address = detali_address;
		this.detali_date_time = detali_date_time;
		this.detali_text = detali_text;
		this.id_Order_Server = id_Order_Server;
		this.status = status;
		this.order_type = order_type;
	}
}
