package com.dornenor.novel

import appmodule.BaseAppModule

/**
 * All behaviour comes from BaseAppModule; this subclass adds nothing of its own.
 */
class GlideAppModule : BaseAppModule()
