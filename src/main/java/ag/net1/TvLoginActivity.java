/*
 * Reuses LoginActivity's sign-in flow unchanged under a separate activity class.
 */
package ag.net1;

public class TvLoginActivity extends LoginActivity {

}
