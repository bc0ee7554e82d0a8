B4J=true
Group=Default Group
ModulesStructureVersion=1
Type=StaticCode
Version=10.3
@EndOfDesignText@
'Small helpers
Sub Process_Globals
	'How many times Add was called
	Public Count As Int
End Sub

'Adds two numbers
'and counts the call
Public Sub Add(A As Int, B As Int) As Int
	Count = Count + 1
	Return A + B
End Sub

'The last result
Public Sub getLast As Int
	Return Count
End Sub

Public Sub setLast(Value As Int)
	Count = Value
End Sub
