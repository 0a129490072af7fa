package com.torvetro.messenger.ui.app

/**
 * MVP for settings view
 */
interface SettingsContract {
    /**
     * Presenter for the settings view
     */
    interface Presenter : BasePresenter<View>{

        /**
         * Store user push notification setting
         * @param enable Is the push notification enabled
         */
        fun storePushInfo(enable: Boolean)

    }

    /**
     * View is abstract so each settings screen extends BaseFragment typed to this contract's
     * Presenter.
     */
    abstract class View: BaseFragment<Presenter>()
}
