package com.talritec.cascara

/** El que busca versiones nuevas y las ofrece; MainActivity le pasa su ciclo de vida. */
interface Actualizacion {
    fun alCrear()
    fun alVerse(aLaVista: Boolean)
    fun alDestruir()
}
