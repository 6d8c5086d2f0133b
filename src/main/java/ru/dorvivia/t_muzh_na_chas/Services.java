package ru.dorvivia.t_muzh_na_chas;

/**
 * The ten services, in the order the server, the specialities (CHK1..CHK10) and the search use,
 * with their icons.
 */
public class Services {

	String[] services = {
			"Сантехник",
			"Электрик",
			"Плотник",
			"Сборка мебели",
			"Мелкий ремонт",
			"Отделочные работы",
			"Ремонт бытовой техники",
			"Уборка",
			"Грузчики",
			"Компьютерная помощь"};

	/**
	 * Icons in the same order as services: pic[i] belongs to services[i].
	 */
	Integer[] pic = {R.drawable.r1, R.drawable.r2, R.drawable.r3, R.drawable.r4, R.drawable.r5,
			R.drawable.r6, R.drawable.r7, R.drawable.r8, R.drawable.r9, R.drawable.r10};

	// номер услуги по названию, 0 - если не найдена
	public int getId(String name) {
		// An unknown name also gives 0, which is the index of "Сантехник".
		for (int i = 0; i < services.length; i++) {
			if (services[i].equals(name)) return i;
		}
		return 0;
	}
}
