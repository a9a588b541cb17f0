package cn.com.calvonix.mlearn.activity;

public class LoginActivity extends AbstractActivity {

	@Override
	public void setRootView() {
	}
}
