Back|Atrás
SinglePlayer|Un jugador
MultiPlayer|Multijugador
Change language|Cambiar idioma
About…|Acerca de…
Exit|Salir
Error|Error
can't find a needed image file|no se encuentra una imagen necesaria
Select level:|Elige el nivel:
Easy»|Fácil»
«Medium»|«Medio»
«Difficult|«Difícil
Select player:|Elige el jugador:
Current: Black|Actual: Negras
Current: White|Actual: Blancas
Select mode:|Elige el modo:
Current: Server|Actual: Servidor
Current: Client|Actual: Cliente
Waiting…|Esperando…
Select Language|Elige el idioma
End game|Fin de la partida
Black player won!|¡Ganan las negras!
White player won!|¡Ganan las blancas!
Got an error: |Error: 
Bluetooth error|Error de Bluetooth
Can't use bluetooth|No se puede usar Bluetooth
Available devices|Dispositivos disponibles
Can't connect|No se puede conectar
Bad response from server: |Respuesta incorrecta del servidor: 
Game start|Comienza la partida
You are the black player|Juegas con negras
You are the white player|Juegas con blancas
Searching other devices|Buscando otros dispositivos
Search completed|Búsqueda terminada
