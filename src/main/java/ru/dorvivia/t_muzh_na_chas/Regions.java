package ru.dorvivia.t_muzh_na_chas;

/**
 * Regions for the first city spinner, with the region codes the server uses; position 0 is the
 * prompt.
 */
public class Regions {

	/**
	 * Index 0 is the prompt; indexes 1..9 match code at the same index, so both arrays must keep
	 * the same order and length.
	 */
	String[] region = {
			"--Выбрать регион--",
			"Москва и область",
			"Санкт-Петербург и область",
			"Краснодарский край",
			"Свердловская область",
			"Новосибирская область",
			"Республика Татарстан",
			"Нижегородская область",
			"Самарская область",
			"Ростовская область"};

	String[] code = {"", "77", "78", "23", "66", "54", "16", "52", "63", "61"};

	public String getCodeRegion(String name) {
		// Starts at 1 so the prompt never matches. An unknown name gives "".
		for (int i = 1; i < region.length; i++) {
			if (region[i].equals(name)) return code[i];
		}
		return "";
	}

	public String getRegionByCode(String regionCode) {
		// Starts at 1 so that an empty code gives "" and not the prompt text.
		for (int i = 1; i < code.length; i++) {
			if (code[i].equals(regionCode)) return region[i];
		}
		return "";
	}
}
