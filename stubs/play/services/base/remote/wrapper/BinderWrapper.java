/* Stand-in for the services library's object wrapper: an interface whose binder is passed over IPC. */
package play.services.base.remote.wrapper;

import android.os.IInterface;

public interface BinderWrapper extends IInterface {
}
