package com.talritec.cascara.puro

/**
 * Un plazo de 90 s que solo cuenta el tiempo a la vista: al pausar se guarda lo
 * que queda y al reanudar el límite se corre. [pausar] no recibe la hora, así
 * que la toma de [reloj].
 */
class EsperaVisible(private val reloj: () -> Long = System::currentTimeMillis) {

    private var limite: Long? = null // corriendo: la hora del fin
    private var queda: Long? = null // en pausa: lo que quedaba

    fun empezar(ahora: Long) {
        limite = ahora + PLAZO
        queda = null
    }

    /** False sin espera o en pausa. */
    fun vencida(ahora: Long): Boolean = limite.let { it != null && ahora >= it }

    /** Lo que falta, o null sin espera o en pausa. */
    fun restante(ahora: Long): Long? = limite?.let { maxOf(0, it - ahora) }

    fun pausar() {
        limite?.let { queda = it - reloj(); limite = null }
    }

    fun reanudar(ahora: Long) {
        queda?.let { limite = ahora + it; queda = null }
    }

    private companion object {
        const val PLAZO = 90_000L
    }
}
