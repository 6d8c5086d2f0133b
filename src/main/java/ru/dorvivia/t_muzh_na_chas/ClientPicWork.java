/*
 * Pairs a photo id with that photo's image bytes.
 */
package ru.dorvivia.t_muzh_na_chas;

public class ClientPicWork {

	int id_photo;
	byte[] pic;

	public ClientPicWork(int id_photo,byte[] pic){
		this.id_photo = id_photo;
		this.pic = pic;
	}
}
