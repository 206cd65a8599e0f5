package prilatia.net.optixapp.onboarding.Adapter

/** An option of a selection page, with whether it is picked. */
typealias OnBoardingOptionItem = OnboardingSelectionOptionsAdapter.SelectionOptionItem
