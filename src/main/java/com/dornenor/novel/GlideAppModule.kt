package com.dornenor.novel

import com.bumptech.glide.module.AppGlideModule

/**
 * All behaviour comes from AppGlideModule; this subclass adds nothing of its own.
 */
class GlideAppModule : AppGlideModule()
