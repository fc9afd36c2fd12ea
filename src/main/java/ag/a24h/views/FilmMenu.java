/*
 * Menu entry data object with an id, a label, an icon drawable resource and a type string, plus a
 * static table of the film menu entries.
 */
package ag.a24h.views;

import ag.a24h.R;
import ag.common.data.DataObject;

public class FilmMenu extends DataObject {
    public int id;
    public String name;
    public int img;
    /**
     * Defaults to an empty string for entries built with the three-argument constructor.
     */
    public String type = "";
    public DataObject string_id;

    /**
     * Returns the int id widened to long.
     */
    @Override
    public long getId() {
        return id;
    }

    public FilmMenu() {

    }

    public FilmMenu(int id, String name, int img) {
        this.id = id;
        this.name = name;
        this.img = img;
    }

    public FilmMenu(int id, String name, int img, String type) {
        this.id = id;
        this.name = name;
        this.img = img;
        this.type = type;
    }

    /**
     * The ids are not unique: 7 and 8 each appear three times, so getId cannot tell those entries
     * apart. Only entries 1, 2, 3 and 11 carry a type.
     */
    static public FilmMenu[] filmMenuSource = new FilmMenu[]{
            new FilmMenu(1, "Смотреть", R.drawable.ico_play, "content"),
            new FilmMenu(2, "Выпуски в архиве ТВ", R.drawable.ico_episodes, "content"),
            new FilmMenu(3, "Запомнить", R.drawable.ico_plus, "fav"),
            new FilmMenu(4, "Оценить", R.drawable.ico_rate),
            new FilmMenu(5, "Актеры", R.drawable.ico_crew),
            new FilmMenu(6, "Выпуски в MEGOGO", R.drawable.ico_episodes),
            new FilmMenu(7, "Выпуски в AMEDIATEKE", R.drawable.ico_episodes),
            new FilmMenu(7, "Выпуски в Megogo Kids", R.drawable.ico_episodes),
            new FilmMenu(8, "Смотреть в MEGOGO", R.drawable.ico_play),
            new FilmMenu(8, "Смотреть в AMEDIATEKE", R.drawable.ico_play),
            new FilmMenu(8, "Смотреть в Megogo Kids", R.drawable.ico_play),
            new FilmMenu(11, "Трейлер", R.drawable.ico_trailer, "trailer"),
    };
}
