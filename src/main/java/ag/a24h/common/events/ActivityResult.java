/*
 * Maps named activity results to fixed integer codes and back. getValue scans every constant in
 * order and falls back to none when no code matches, so an unknown code such as 9999 yields none
 * rather than null.
 */
package ag.a24h.common.events;

public enum ActivityResult {
    none(1),
    exit_app(2000),
    exit_to_play(2001),

    no_action(100),
    hide_dialog(201),
    start_payment(1001),
    start_app(1002),
    restore_focus(3001),
    update_view(3002),
    change_name(3003),
    update_language(3004),
    camera_photo(4001),
    gallery_photo(4002),
    request_gallery_photo_access(4003),
    login_next(501),
    ad_return(600),
    ad_return_empty(601),
    ad_return_skip(602),
    ad_start_payment(603),
    error_web_form(701),
    restart_app(801),
    ;


    private final int id;

    ActivityResult(int id){
        this.id = id;
    }

    public int index(){
        return id;
    }

    public boolean Compare(int id){
        return this.id == id;
    }

    /**
     * All codes are distinct, so the first match found is the only one.
     */
    static public ActivityResult getValue(int id){
        for(ActivityResult i: ActivityResult.values()){
            if(i.Compare(id)){
                return i;
            }
        }

        return ActivityResult.none;
    }
}
