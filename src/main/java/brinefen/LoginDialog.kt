/*
 * Shows a login/register dialog whose mode lives in an activity-scoped LoginViewModel, and a
 * LiveData observer set up in onCreate keeps the labels and the register link in step with that
 * mode. Submitting checks both fields on the main thread, then runs the AccountService login or
 * register call on an IO dispatcher behind a progress dialog. The mode read at that moment picks
 * which call runs. Results hop back to the main thread: a login success dismisses the dialog and
 * reaches the listener, a register success switches to login mode, and a failure shows a toast
 * while the dialog stays open.
 */
package brinefen

import account.AccountService
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.toAuthToken
import databinding.DialogLoginBinding
import dialog.BaseDialog
import dialog.ProgressDialogBuilder
import dispatchers.CoroutineDispatchers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import login.remote.LoginErrors
import result.ShareResult

internal class LoginDialog(private val activity: ComponentActivity) : BaseDialog(activity) {

    enum class LoginMode {
        LOGIN,
        REGISTER,
    }
    internal interface LoginListener {
        fun onResult(result: ShareResult<AuthToken>)
        fun onCancel()
    }

    /**
     * Holds the mode in LiveData starting at LOGIN; because the dialog fetches it from the
     * activity's ViewModelStore, a later LoginDialog on the same activity gets this same instance
     * and opens in whatever mode was left.
     */
    internal class LoginViewModel : ViewModel() {
        private val state = MutableLiveData(LoginMode.LOGIN)

        fun getState(): LoginMode? {
            return state.value
        }

        fun observeState(
            lifecycleOwner: LifecycleOwner,
            observer: Observer<LoginMode>,
        ) {
            state.observe(lifecycleOwner, observer)
        }

        /**
         * Uses setValue, so it must run on the main thread; its callers here are click handlers
         * and coroutines launched on Dispatchers.Main.
         */
        fun setState(newState: LoginMode) {
            state.value = newState
        }

        /**
         * Back leaves register mode first: REGISTER returns to LOGIN, and only from LOGIN is the
         * dialog cancelled, which fires the cancel listener and so LoginListener.onCancel.
         */
        fun onBackPressed(dialog: LoginDialog) = when (state.value) {
            LoginMode.LOGIN -> dialog.cancel()
            LoginMode.REGISTER -> setState(LoginMode.LOGIN)
            else -> Unit
        }
    }

    companion object

    private var listener: LoginListener? = null
    private lateinit var binding: DialogLoginBinding

    private val viewModel: LoginViewModel by ViewModelLazy(
        storeProducer = { activity.viewModelStore },
        extrasProducer = { activity.defaultViewModelCreationExtras },
        viewModelClass = LoginViewModel::class,
        factoryProducer = { activity.defaultViewModelProviderFactory },
    )

    init {
        // Outside taps must not cancel, so cancellation, and with it onCancel, comes from explicit
        // cancel paths such as the cancel button.
        setCanceledOnTouchOutside(false)
    }

    fun setListener(listener: LoginListener) = apply { this.listener = listener }

    private fun onSubmitClick(view: View) = submitLogin()

    private fun onRegisterClick(view: View) = viewModel.setState(LoginMode.REGISTER)

    private fun updateUiForMode(mode: LoginMode) {
        when (mode) {
            LoginMode.LOGIN -> {
                binding.register.visibility = View.VISIBLE
                binding.title.setText(PayloadData.loginTitle)
                binding.submitButton.setText(PayloadData.loginSubmit)
            }
            LoginMode.REGISTER -> {
                binding.register.visibility = View.GONE
                binding.title.setText(PayloadData.registerTitle)
                binding.submitButton.setText(PayloadData.registerSubmit)
            }
        }
    }

    /**
     * Handles two masking styles: if the input type is one of the two text password variations, it
     * switches the variation; otherwise it swaps the transformation method. Either change can move
     * the cursor, so the old selection end is restored, clamped to the text length; with 8
     * characters and the cursor at 8, setSelection(8) puts it back at the end.
     */
    private fun setPasswordVisible(visible: Boolean) {
        val selectionEnd = binding.passwordInput.selectionEnd
        val currentLength = binding.passwordInput.text?.length ?: 0
        val currentInputType = binding.passwordInput.inputType
        if (currentInputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) ||
            currentInputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
        ) {
            binding.passwordInput.inputType = if (visible) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
        } else {
            binding.passwordInput.transformationMethod = if (visible) {
                HideReturnsTransformationMethod.getInstance()
            } else {
                PasswordTransformationMethod.getInstance()
            }
        }
        binding.passwordInput.setSelection(minOf(selectionEnd, currentLength))
    }

    /**
     * Whitespace-only input counts as empty, and the username is checked first, so with both
     * fields blank only the account toast appears and no request is made.
     */
    private fun submitLogin() {
        val username = binding.accountInput.text?.toString().orEmpty()
        val password = binding.passwordInput.text?.toString().orEmpty()

        when {
            username.isBlank() -> {
                Toast.makeText(context, PayloadData.emptyAccount, Toast.LENGTH_SHORT).show()
                return
            }

            password.isBlank() -> {
                Toast.makeText(context, PayloadData.emptyPassword, Toast.LENGTH_SHORT).show()
                return
            }
        }

        // Main.immediate starts without a dispatch when already on the main thread, so the
        // progress dialog appears at once; the finally closes it even if the request throws or the
        // scope is cancelled.
        lifecycleScope.launch(
            context = Dispatchers.Main.immediate,
        ) {
            val progressDialog = ProgressDialogBuilder(activity).show()
            try {
                withContext(CoroutineDispatchers.io()) {
                    // A null mode falls to else and makes no request, and the progress dialog
                    // still closes through finally.
                    when (viewModel.getState()) {
                        LoginMode.LOGIN -> {
                            val login = AccountService.login(
                                username = username,
                                password = password,
                            )
                            // A failure is passed through unchanged. Only a success is converted, with
                            // 17 and LOGIN_FAILED handed to toAuthToken.
                            val result = when (login) {
                                is ShareResult.Success -> login.value.toAuthToken(
                                    17,
                                    LoginErrors.LOGIN_FAILED,
                                )
                                is ShareResult.Failure -> ShareResult.Failure(login.error)
                            }

                            dispatchLoginResult(result)
                        }
                        LoginMode.REGISTER -> {
                            val result = AccountService.register(
                                username = username,
                                password = password,
                            )
                            dispatchRegisterResult(result)
                        }
                        else -> Unit
                    }
                }
            } finally {
                progressDialog.dismiss()
            }
        }
    }

    /**
     * Called from the IO context, so UI work is relaunched on Main. On success the dialog is
     * dismissed rather than cancelled, so onCancel does not also fire; on failure the error
     * message is put into the loginFailed format string.
     */
    private fun dispatchLoginResult(result: ShareResult<AuthToken>) {
        lifecycleScope.launch(
            context = Dispatchers.Main,
        ) {
            when (result) {
                is ShareResult.Success -> {
                    dismiss()
                    listener?.onResult(result)
                }
                is ShareResult.Failure -> {
                    Toast.makeText(
                        context,
                        String.format(
                            context.getString(PayloadData.loginFailed),
                            result.error.localizedMessage,
                        ),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
    }

    /**
     * Registering does not log in: on success the mode goes back to LOGIN, the observer restores
     * the login labels and register link, and the typed fields are kept.
     */
    private fun dispatchRegisterResult(result: ShareResult<Unit>) {
        lifecycleScope.launch(
            context = Dispatchers.Main,
        ) {
            when (result) {
                is ShareResult.Success -> {
                    Toast.makeText(
                        context,
                        PayloadData.registerSuccess,
                        Toast.LENGTH_SHORT,
                    ).show()
                    viewModel.setState(LoginMode.LOGIN)
                }
                is ShareResult.Failure -> {
                    Toast.makeText(
                        context,
                        String.format(
                            context.getString(PayloadData.registerFailed),
                            result.error.localizedMessage,
                        ),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
    }

    /**
     * Visible means either the visible-password input type or any transformation other than
     * PasswordTransformationMethod, including none; this matches the two branches of
     * setPasswordVisible.
     */
    private fun isPasswordVisible() = binding.passwordInput.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) ||
        binding.passwordInput.transformationMethod is PasswordTransformationMethod == false

    private fun onDismissCancel(di: DialogInterface) { listener?.onCancel() }

    private fun onCancelClick(view: View) = viewModel.onBackPressed(this)

    /**
     * Reads the state before toggling, so the icon chosen is the one for the new state; hidden
     * becomes visible and gets passwordVisibleIcon.
     */
    private fun onPasswordToggleClick(view: View) {
        val visible = isPasswordVisible()
        setPasswordVisible(!visible)
        binding.passwordToggleIcon.setImageResource(
            if (!visible) StatsFetcher.passwordVisibleIcon else StatsFetcher.passwordHiddenIcon,
        )
    }

    /**
     * binding is lateinit and every handler uses it, so inflation must come before the listeners
     * are wired. The observer is tied to the dialog's own lifecycle and gets the current mode once
     * it is active, which sets the first labels.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DialogLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setOnCancelListener(::onDismissCancel)
        binding.cancelButton.setOnClickListener(::onCancelClick)
        binding.passwordToggle.setOnClickListener(::onPasswordToggleClick)
        binding.submitButton.setOnClickListener(::onSubmitClick)
        binding.register.setOnClickListener(::onRegisterClick)

        viewModel.observeState(this) { state ->
            updateUiForMode(state)
        }
    }
}
